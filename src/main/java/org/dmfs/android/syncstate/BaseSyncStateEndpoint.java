package org.dmfs.android.syncstate;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.SyncState;


/**
 * Reads and writes the sync state blob of one account at a sync state URI.
 */
public abstract class BaseSyncStateEndpoint
{
	protected final ContentResolver mContentResolver;
	protected final Account mAccount;
	private final Uri mUri;


	public BaseSyncStateEndpoint(ContentResolver contentResolver, Account account, Uri uri)
	{
		mContentResolver = contentResolver;
		mAccount = account;
		mUri = uri;
	}


	/**
	 * Returns the stored blob of the account or <code>null</code> if there is none.
	 */
	protected byte[] get()
	{
		Cursor c = mContentResolver.query(mUri, new String[] { SyncState.DATA }, SyncState.ACCOUNT_NAME + "=? and " + SyncState.ACCOUNT_TYPE + "=?",
			new String[] { mAccount.name, mAccount.type }, null);
		if (c == null)
		{
			return null;
		}
		try
		{
			return c.moveToFirst() ? c.getBlob(0) : null;
		}
		finally
		{
			c.close();
		}
	}


	/**
	 * Stores the blob of the account, replacing the previous one.
	 */
	protected void set(byte[] data)
	{
		ContentValues values = new ContentValues(3);
		values.put(SyncState.ACCOUNT_NAME, mAccount.name);
		values.put(SyncState.ACCOUNT_TYPE, mAccount.type);
		values.put(SyncState.DATA, data);
		mContentResolver.insert(mUri, values);
	}
}
