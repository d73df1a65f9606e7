/*
 * Keeps group memberships in a local table until the member's raw contact exists, then copies them
 * into the contacts provider. Inserts, updates, deletes and plain queries go straight to the
 * pending memberships table. A query whose last path segment is the TriggerFlush path runs flush
 * with the same selection instead and returns null. flush reads the selected pending rows and
 * looks up the raw contacts with each row's UID in that row's account. It adds a group membership
 * data row where one is missing, and deletes the pending row once any matching raw contact was
 * found.
 */
package org.dmfs.contacts.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.dmfs.contacts.providers.PendingMembershipContract.PendingMembershipColumns;
import org.dmfs.contacts.providers.PendingMembershipContract.TriggerFlush;
import org.dmfs.contacts.providers.PendingMembershipDatabaseHelper.Tables;
import org.dmfs.logging.Logger;

/**
 * Holds group memberships whose member contact (known by its UID) may not be stored yet. A query on {@link TriggerFlush} turns every pending
 * membership of the selected account whose UID a raw contact now has (in {@link RawContacts#SYNC2}) into a {@link GroupMembership} row.
 * 
 */
public class PendingMembershipProvider extends ContentProvider
{
	private final static String TAG = "org.dmfs.contacts.providers.PendingMembershipProvider";

	/**
	 * Set in onCreate, which the platform calls before any other provider method, so the other
	 * methods can use it directly.
	 */
	private PendingMembershipDatabaseHelper mHelper;


	@Override
	public boolean onCreate()
	{
		mHelper = new PendingMembershipDatabaseHelper(getContext());
		return true;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// The trigger is recognised by the last path segment alone, and the selection then filters
		// pending rows, not contacts.
		if (TriggerFlush.CONTENT_URI_PATH.equals(uri.getLastPathSegment()))
		{
			flush(selection, selectionArgs);
			return null;
		}
		return mHelper.getReadableDatabase().query(Tables.PENDING_MEMBERSHIPS, projection, selection, selectionArgs, null, null, sortOrder);
	}


	/**
	 * Moves the selected pending memberships whose contact exists into the contacts provider.
	 */
	private void flush(String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentResolver resolver = getContext().getContentResolver();
		// A null selection flushes every pending row.
		Cursor pending = db.query(Tables.PENDING_MEMBERSHIPS, null, selection, selectionArgs, null, null, null);
		int moved = 0;
		try
		{
			while (pending.moveToNext())
			{
				long id = pending.getLong(pending.getColumnIndex(PendingMembershipColumns._ID));
				long groupId = pending.getLong(pending.getColumnIndex(PendingMembershipColumns.GROUP_ID));
				String uid = pending.getString(pending.getColumnIndex(PendingMembershipColumns.CONTACT_UID));
				String accountName = pending.getString(pending.getColumnIndex(PendingMembershipColumns.ACCOUNT_NAME));
				String accountType = pending.getString(pending.getColumnIndex(PendingMembershipColumns.ACCOUNT_TYPE));
				// A row missing its UID or account can't be matched and stays pending for later
				// flushes.
				if (uid == null || accountName == null || accountType == null)
				{
					continue;
				}
				// Both URIs carry the row's account and the sync adapter flag, so the lookup and
				// the insert act within that account as the sync adapter.
				Uri rawContactsUri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
					.appendQueryParameter(RawContacts.ACCOUNT_TYPE, accountType).appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
				Uri dataUri = Data.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
					.appendQueryParameter(RawContacts.ACCOUNT_TYPE, accountType).appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
				// The UID is matched against SYNC2 and deleted raw contacts are left out; if
				// several raw contacts share the UID, each gets the membership.
				Cursor contacts = resolver.query(rawContactsUri, new String[] { RawContacts._ID }, RawContacts.SYNC2 + "=? and " + RawContacts.DELETED + "=0",
					new String[] { uid }, null);
				if (contacts == null)
				{
					// Without a cursor from the contacts provider the row stays pending.
					continue;
				}
				boolean found = false;
				try
				{
					while (contacts.moveToNext())
					{
						// found is set before the duplicate check, so a contact that already has
						// the membership still counts and the pending row is removed.
						found = true;
						long rawContactId = contacts.getLong(0);
						Cursor existing = resolver.query(dataUri, new String[] { Data._ID }, Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE + "=? and "
							+ GroupMembership.GROUP_ROW_ID + "=?", new String[] { Long.toString(rawContactId), GroupMembership.CONTENT_ITEM_TYPE, Long.toString(groupId) },
							null);
						try
						{
							if (existing != null && existing.getCount() > 0)
							{
								// continue inside try still runs the finally block, so existing is
								// closed before the next raw contact.
								continue;
							}
						}
						finally
						{
							if (existing != null)
							{
								existing.close();
							}
						}
						ContentValues values = new ContentValues(5);
						values.put(Data.RAW_CONTACT_ID, rawContactId);
						values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
						values.put(GroupMembership.GROUP_ROW_ID, groupId);
						// SYNC3 keeps the pending row's group type and SYNC4 the member UID.
						values.put(Data.SYNC3, pending.getString(pending.getColumnIndex(PendingMembershipColumns.GROUP_TYPE)));
						values.put(Data.SYNC4, uid);
						resolver.insert(dataUri, values);
					}
				}
				finally
				{
					contacts.close();
				}
				// Rows whose UID matched no raw contact stay for a later flush.
				if (found)
				{
					db.delete(Tables.PENDING_MEMBERSHIPS, PendingMembershipColumns._ID + "=?", new String[] { Long.toString(id) });
					++moved;
				}
			}
		}
		finally
		{
			pending.close();
		}
		Logger.v(TAG, "flushed " + moved + " pending memberships");
	}


	@Override
	public String getType(Uri uri)
	{
		return null;
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// the unique index allows one row per group, contact and account: a repeated membership replaces the earlier row
		long id = mHelper.getWritableDatabase().insertWithOnConflict(Tables.PENDING_MEMBERSHIPS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		// insertWithOnConflict returns -1 on failure, so the returned URI then ends in -1.
		return ContentUris.withAppendedId(uri, id);
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// The URI is not checked; only the selection decides which pending rows are removed.
		return mHelper.getWritableDatabase().delete(Tables.PENDING_MEMBERSHIPS, selection, selectionArgs);
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return mHelper.getWritableDatabase().update(Tables.PENDING_MEMBERSHIPS, values, selection, selectionArgs);
	}
}
