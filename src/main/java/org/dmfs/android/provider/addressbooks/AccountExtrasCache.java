/*
 * Caches an account's extras in memory. load replaces them with the values parcelled in the sync
 * state blob, the getters read the cache, and commit parcels the current values back. Without a
 * stored blob, the cache stays empty.
 */
package org.dmfs.android.provider.addressbooks;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Parcel;

import org.dmfs.android.syncstate.SyncStateEndpoint;


/**
 * The extras an addressbook account carries in its sync state: the addressbook's values as a parcelled {@link ContentValues}.
 */
final class AccountExtrasCache extends SyncStateEndpoint
{
	private ContentValues mValues = new ContentValues();


	public AccountExtrasCache(ContentResolver contentResolver, Account account)
	{
		super(contentResolver, account);
	}


	public void load()
	{
		byte[] data = get();
		if (data != null)
		{
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(data, 0, data.length);
			// unmarshall leaves the read position at the end of the data, so it must be rewound
			// before the values can be read.
			parcel.setDataPosition(0);
			mValues = ContentValues.CREATOR.createFromParcel(parcel);
			parcel.recycle();
		}
	}


	public Integer getInteger(String key)
	{
		return mValues.getAsInteger(key);
	}


	/**
	 * Returns the cached object itself, so a caller's changes to it are stored by the next commit.
	 */
	public ContentValues getValues()
	{
		return mValues;
	}


	public void commit()
	{
		Parcel parcel = Parcel.obtain();
		mValues.writeToParcel(parcel, 0);
		set(parcel.marshall());
		parcel.recycle();
	}
}
