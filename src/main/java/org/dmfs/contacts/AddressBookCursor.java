package org.dmfs.contacts;

import android.accounts.Account;
import android.database.Cursor;

/**
 * Walks the rows of the address-book table of an account, one row per address book (collection) on the server.
 * 
 */
public final class AddressBookCursor
{
	private final Cursor mCursor;


	public AddressBookCursor(Cursor cursor)
	{
		mCursor = cursor;
	}


	/**
	 * Whether there is another row after the current one. A missing cursor has no rows.
	 */
	public boolean hasNext()
	{
		return mCursor != null && mCursor.getPosition() < mCursor.getCount() - 1;
	}


	/**
	 * Moves to the next row.
	 */
	public boolean next()
	{
		return mCursor != null && mCursor.moveToNext();
	}


	/**
	 * The URL of the address book on the server.
	 */
	public String getUrl()
	{
		return mCursor.getString(mCursor.getColumnIndexOrThrow("source"));
	}


	public int getId()
	{
		return mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
	}


	public boolean isSyncEnabled()
	{
		return mCursor.getInt(mCursor.getColumnIndexOrThrow("synced")) == 1;
	}


	/**
	 * The local account that holds the contacts of the address book, or <code>null</code> if there is none.
	 */
	public Account getAccount()
	{
		String name = mCursor.getString(mCursor.getColumnIndexOrThrow("_account_name"));
		String type = mCursor.getString(mCursor.getColumnIndexOrThrow("_account_type"));
		return name == null || type == null ? null : new Account(name, type);
	}


	/**
	 * The version (CTag or sync token) of the address book at its last sync.
	 */
	public String getSyncVersion()
	{
		return mCursor.getString(mCursor.getColumnIndexOrThrow("sync_version"));
	}


	public void close()
	{
		if (mCursor != null)
		{
			mCursor.close();
		}
	}
}
