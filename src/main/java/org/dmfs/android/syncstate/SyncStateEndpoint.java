package org.dmfs.android.syncstate;

import android.accounts.Account;
import android.content.ContentResolver;
import android.provider.ContactsContract;
import android.provider.ContactsContract.SyncState;

/**
 * An endpoint of the sync state storage of {@link ContactsContract.SyncState}, bound to a specific account.
 */
public abstract class SyncStateEndpoint extends BaseSyncStateEndpoint
{

	/**
	 * Creates a new {@link SyncStateEndpoint}.
	 * 
	 * @param contentResolver
	 *            The {@link ContentResolver} to use.
	 * @param account
	 *            The {@link Account} the sync state belongs to.
	 */
	public SyncStateEndpoint(ContentResolver contentResolver, Account account)
	{
		// The account type and name go in as query parameters, so every access through this
		// endpoint applies to this account only, with sync-adapter rights. account must not be
		// null.
		super(contentResolver, account, SyncState.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
			.appendQueryParameter(SyncState.ACCOUNT_TYPE, account.type).appendQueryParameter(SyncState.ACCOUNT_NAME, account.name).build());
	}
}
