package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.content.Context;

import org.dmfs.android.authenticator.credentials.CredentialsProvider2;


/**
 * The credentials of one account as an {@link AuthTokenSource} provides them.
 */
public interface CredentialsProvider extends CredentialsProvider2
{
	/**
	 * Whether the credentials are a token that may expire (and can be renewed after {@link #invalidate(Context, Account)}).
	 */
	public boolean isTokenBased();


	/**
	 * Drops the cached token of the given account.
	 */
	public void invalidate(Context context, Account account);
}
