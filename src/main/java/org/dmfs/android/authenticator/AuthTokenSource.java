package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.Context;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.DefaultHttpClient;
import org.dmfs.android.authenticator.credentials.Credentials;
import org.dmfs.carddav.authenticator.PasswordHelper;


/**
 * The source of the credentials of an auth token type (the account's user data <code>authtoken_type</code>, e.g. <code>password:</code>).
 */
public final class AuthTokenSource
{
	private AuthTokenSource()
	{
	}


	/**
	 * Returns the source for the given auth token type, <code>null</code> if no authenticator handles it. User name and password (the types
	 * <code>password:</code> and <code>http:</code>) are the only credentials the accounts store.
	 */
	public static AuthTokenSource forId(Context context, String id)
	{
		return "password:".equals(id) || "http:".equals(id) ? new AuthTokenSource() : null;
	}


	/**
	 * Returns the credentials of the given account: its user name (user data <code>USER</code>) and the password the authenticator stored
	 * (encrypted by {@link PasswordHelper}). The exceptions are those of the account's authenticator: not bound, refused, no credentials.
	 */
	public CredentialsProvider getCredentialsProvider(Context context, Account account) throws AuthTokenException, AuthenticatorBindException,
		AuthenticatorException
	{
		AccountManager accountManager = AccountManager.get(context);
		String password = accountManager.getPassword(account);
		if (password == null)
		{
			throw new AuthTokenException("no password stored for " + account.name);
		}
		final Credentials credentials = new Credentials(accountManager.getUserData(account, "USER"), PasswordHelper.decryptPassword(context, null, password));
		return new CredentialsProvider()
		{
			@Override
			public Credentials getCredentials()
			{
				return credentials;
			}


			@Override
			public void configure(DefaultHttpClient client)
			{
				client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(credentials.getUserName(), credentials.getPassword()));
			}


			@Override
			public boolean isTokenBased()
			{
				return false;
			}


			@Override
			public void invalidate(Context context, Account account)
			{
			}
		};
	}
}
