package org.dmfs.contacts;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dmfs.carddav.lib.CardDavPreferences;
import org.dmfs.logging.Logger;

public final class ContactsManager implements org.dmfs.contacts.ContactEditorProvider
{
	/**
	 * Static, so every constructor call overwrites it for all instances, and the last manager
	 * created decides the format.
	 */
	public static String dateFormat;

	// provider columns
	private final static String dataColumns[] = new String[] { Data._ID, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4,
		Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11, Data.DATA12, Data.DATA13,
		Data.DATA14, Data.DATA15, Data.DATA_VERSION, Data.SYNC1, Data.SYNC2, Data.SYNC3, Data.SYNC4, Data.PHOTO_ID,
		Data.DISPLAY_NAME, Data.IS_PRIMARY, Data.IS_SUPER_PRIMARY, Data.MIMETYPE };

	/**
	 * PHOTO_FILE_ID exists only from API level 14. A projection naming it would make the query
	 * fail on older platforms, so there are two lists.
	 */
	private final static String dataColumnsV14[] = new String[] { Data._ID, Data.DATA1, Data.DATA2, Data.DATA3,
		Data.DATA4,

		Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11, Data.DATA12, Data.DATA13,
		Data.DATA14, Data.DATA15, Data.DATA_VERSION, Data.SYNC1, Data.SYNC2, Data.SYNC3, Data.SYNC4, Data.PHOTO_ID,
		Data.PHOTO_FILE_ID, Data.DISPLAY_NAME, Data.IS_PRIMARY, Data.IS_SUPER_PRIMARY, Data.MIMETYPE };

	/**
	 * Projection used when querying the data table.
	 */

	private final static String[] dataProjection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? dataColumnsV14 : dataColumns;

	private final ContentResolver resolver;
	private final Account account;
	private final Uri rawContactsUri;
	private final Uri dataUri;
	private final Uri groupsUri;
	private final Context context;
	private BatchOperations currentBatch;
	private List pendingBatches = new ArrayList();


	public ContactsManager(Context context, Account account)
	{
		this.account = account;
		this.context = context;
		resolver = this.context.getContentResolver();
		// With CALLER_IS_SYNCADAPTER set to true, writes through the contacts provider do not set
		// the dirty flag, and deletes remove rows instead of only flagging them.
		rawContactsUri = RawContacts.CONTENT_URI.buildUpon()
			.appendQueryParameter(RawContacts.ACCOUNT_NAME, this.account.name)
			.appendQueryParameter(RawContacts.ACCOUNT_TYPE, this.account.type)
			.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		dataUri = Data.CONTENT_URI.buildUpon()
			.appendQueryParameter(RawContacts.ACCOUNT_NAME, this.account.name)
			.appendQueryParameter(RawContacts.ACCOUNT_TYPE, this.account.type)
			.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		groupsUri = org.dmfs.android.provider.addressbooks.AddressbookContract
			.getContentUri(context.getString(CardDavPreferences.addressbooksAuthority)).buildUpon()
			.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
			.appendQueryParameter(ContactsContract.Groups.ACCOUNT_NAME, this.account.name)
			.appendQueryParameter(ContactsContract.Groups.ACCOUNT_TYPE, this.account.type).build();
		currentBatch = new BatchOperations(resolver, ContactsContract.AUTHORITY);
		// The package name plus "_preferences" is the file name of the app's default shared
		// preferences.
		SharedPreferences prefs = context.getSharedPreferences(context.getApplicationContext().getPackageName()
			+ "_preferences", Context.MODE_PRIVATE);
		ContactsManager.dateFormat = prefs.getString("date_format",
			context.getString(CardDavPreferences.defaultDateFormat));
	}


	/**
	 * Executes a list of operations. If the batch fails then this method tries to execute the operations in parts. Currently this happens if
	 * aggregation fails when importing to many contacts.
	 * 
	 * @param currentBatch
	 *            The batch to use for execution. This batch should be empty to allow to rebuild it in case of a failure.
	 * @param operations
	 *            A list of operations that should be executed in this batch.
	 */
	private void applyBatch(BatchOperations currentBatch, List operations)
	{
		// Worked example: if 10 operations fail, the first 2*(10/4)=4 are retried recursively and
		// the loop retries the remaining 6. The first share is always even and at most half. An
		// empty list does nothing.
		while (operations.size() != 0)
		{
			try
			{
				currentBatch.operations = new ArrayList(operations);
				currentBatch.execute();
				break;
			}
			catch (SQLiteException sqliteexception)
			{
				// try again with shorter batches, a failing batch of up to 3 operations is dropped
				if (operations.size() > 3)
				{
					Logger.v("org.dmfs.contacts.ContactsManager", "aggregation failed, trying smaller set of "
						+ 2 * (operations.size() / 4) + " operations");
					// first half
					applyBatch(new BatchOperations(resolver, ContactsContract.AUTHORITY), operations.subList(0, 2 * (operations.size() / 4)));
					// delegate second half to the next loop
					currentBatch = new BatchOperations(resolver, ContactsContract.AUTHORITY);
					// Both parts are subList views on the caller's list, so the caller must not
					// change that list until this method returns.
					operations = operations.subList(2 * (operations.size() / 4), operations.size());
				}
				else
				{
					break;
				}
			}
		}
		return;
	}


	// create a new pending batch when the current batch is full
	private BatchOperations currentBatch()
	{
		// A batch is rotated only when it holds more than 80 operations, i.e. 81, and only when an
		// editor is handed out.
		if (currentBatch.operations.size() > 80)
		{
			pendingBatches.add(currentBatch);
			currentBatch = new BatchOperations(resolver, ContactsContract.AUTHORITY);
		}
		return currentBatch;
	}


	/**
	 * Query all entries of the address book table of this account.
	 * 
	 * @return A cursor wrapper containing the entries.
	 */
	public AddressBookCursor queryGroups()
	{
		return new AddressBookCursor(resolver.query(groupsUri, null, null, null, null));
	}


	/*
	 * (non-Javadoc)
	 * @see org.dmfs.contacts.ContactEditorProvider#getGroup(long)
	 */
	@Override
	public ContactEditor getGroup(long aGroupId)
	{
		return new ContactEditor(this.account, aGroupId, currentBatch());

	}


	/*
	 * (non-Javadoc)
	 * @see org.dmfs.contacts.ContactEditorProvider#getGroupBySource(java.lang.String)
	 */
	@Override
	public ContactEditor getGroupBySource(String aSourceId)
	{
		return new ContactEditor(this.account, aSourceId, currentBatch());

	}


	/**
	 * Delete the entry with a given id.
	 * 
	 * @param id
	 *            The id of the entry to delete.
	 */
	public void deleteGroup(int id)
	{
		resolver.delete(ContentUris.withAppendedId(groupsUri, id), null, null);
	}


	/**
	 * Write back the synchronization version of an entry.
	 * 
	 * @param id
	 *            The id of the entry to update.
	 * @param version
	 *            New version string to write back.
	 */
	public void setSyncVersion(int id, String version)
	{
		ContentValues values = new ContentValues(1);
		values.put("sync_version", version);
		resolver.update(ContentUris.withAppendedId(groupsUri, id), values, null, null);
	}


	/**
	 * Creates a new entry in the database.
	 * 
	 * @param source
	 *            The source of the new entry
	 * @param name
	 *            The entry's name
	 * @param synced
	 *            Value of the primary flag
	 * @param visible
	 *            Value of both the synced and the visible flag
	 */
	public void insertGroup(String source, String name, boolean synced, boolean visible)
	{
		ContentValues values = new ContentValues(5);
		values.put("source", source);
		values.put("name", name);
		values.put("synced", visible ? 1 : 0);
		values.put("visible", visible ? 1 : 0);
		values.put("is_primary", synced ? 1 : 0);
		resolver.insert(this.groupsUri, values);
	}


	/**
	 * Load all raw contacts of the account that have a uid.
	 * 
	 * @param contactsLoader
	 *            The loader that receives each row.
	 */
	public void loadGroups(org.dmfs.contacts.CursorLoader contactsLoader)
	{
		// collect all raw contacts that have a uid
		Cursor cursor = resolver.query(rawContactsUri, new String[] { RawContacts._ID, RawContacts.SOURCE_ID,
			RawContacts.SYNC1, RawContacts.SYNC2, RawContacts.DIRTY, RawContacts.STARRED, RawContacts.DELETED },
			RawContacts.SYNC2 + " not null AND " + RawContacts.SYNC2 + " != ''", null, null);

		// Raw contacts with a null or empty SYNC2 are never loaded here. assignUids fills SYNC2
		// only for dirty, not deleted ones.
		if (cursor != null)
		{
			try
			{
				while (cursor.moveToNext())
				{
					contactsLoader.loadContact(cursor);
				}
			}
			finally
			{
				cursor.close();
			}
		}
		return;
	}


	/**
	 * Load all data rows of a raw contact.
	 * 
	 * @param groupid
	 *            The id of the raw contact.
	 * @return true if any data rows were found
	 */
	@Override
	public boolean loadMembers(long groupid, CursorLoader membersLoader)
	{
		// query the data rows
		Cursor cursor = resolver.query(dataUri, dataProjection, Data.RAW_CONTACT_ID + "=?",
			new String[] { Long.toString(groupid) }, null);

		// Returns false both for a null cursor and for zero rows. Group stores the result as
		// membersLoaded, so an empty group is queried again on every getEntities call.
		if (cursor == null)
		{
			return false;
		}

		try
		{
			if (cursor.moveToFirst())
			{
				do
				{
					membersLoader.loadDataItems(cursor);
				}
				while (cursor.moveToNext());
			}
			else
			{
				// no data rows
				return false;
			}
		}
		finally
		{
			cursor.close();
		}
		return true;
	}


	/**
	 * Create an editor for a new entry.
	 * 
	 * @return new editor
	 */
	@Override
	public ContactEditor newGroup()
	{
		return new ContactEditor(this.account, currentBatch());
	}


	/**
	 * Write back the source of an entry.
	 * 
	 * @param id
	 *            The entry ID to write back.
	 * @param source
	 *            Source.
	 */
	public void setSource(int id, String source)
	{
		ContentValues values = new ContentValues(1);
		values.put("source", source);
		resolver.update(ContentUris.withAppendedId(groupsUri, id), values, null, null);
	}


	/**
	 * Assign a new uid to all dirty, not deleted raw contacts of the account that have no valid source or no uid, and
	 * copy the existing uids to group memberships that have none.
	 */
	public void assignUids()
	{
		long start = System.currentTimeMillis();
		// query all contacts of the account which are not deleted and dirty
		Cursor cursor = resolver.query(rawContactsUri, new String[] { RawContacts._ID, RawContacts.SOURCE_ID,
			RawContacts.SYNC1, RawContacts.SYNC2, RawContacts.DIRTY, RawContacts.DELETED },
			RawContacts.DELETED + "=0 and " + RawContacts.DIRTY + "=1", null, null);

		if (cursor != null)
		{
			// create hash table which maps contact ids to uids
			Map updatedGroups = new HashMap();
			try
			{
				// Both value sets are reused for every row. Each holds a single key that put
				// overwrites, so nothing from a previous row is written.
				ContentValues values = new ContentValues();

				ContentValues values2 = new ContentValues();

				// iterate over all contacts
				while (cursor.moveToNext())
				{
					// contact id
					Long groupId = cursor.getLong(0);

					// the source string may be base64 encoded, try to decode
					String sourceEncoded = cursor.getString(1);
					String sourceDecoded = null;
					// The source is decoded with the URL-safe alphabet and without line breaks,
					// then turned into a String with the platform default charset. Anything that
					// fails to decode or does not start with "http" counts as having no source.
					if (!TextUtils.isEmpty(sourceEncoded))
					{
						try
						{
							sourceDecoded = new String(Base64.decode(sourceEncoded, Base64.URL_SAFE | Base64.NO_WRAP));
							// make sure its starts with http (i.e the source should be an url
							if (!sourceDecoded.startsWith("http"))
								sourceDecoded = null;
						}
						catch (Exception groupuid)
						{
							// if anything goes wrong, ignore the source
							sourceDecoded = null;
						}
					}

					// uid
					String uid = cursor.getString(3);

					// check if there is an uid. If it not, assign a new uid
					if (TextUtils.isEmpty(sourceDecoded) || TextUtils.isEmpty(uid))
					{
						// create new one
						uid = UUID.randomUUID().toString();
						// A contact that already has a uid but no valid source also gets a fresh
						// uid here. The update itself runs while the log message below is built,
						// so removing the Logger call removes the write.
						values.put(RawContacts.SYNC2, uid);
						// assign new uid to contact entry 'groupid'
						Logger.v(
							"org.dmfs.contacts.ContactsManager",
							"setting uid "
								+ uid
								+ " for "
								+ resolver
									.update(ContentUris.withAppendedId(rawContactsUri, groupId), values, null, null)
								+ "contacts");

						// also update the memberships
						values2.put(Data.SYNC4, uid);
						// Every membership row of this raw contact gets the new uid in SYNC4,
						// replacing any earlier value. Again, the update runs inside the log call.
						Logger.v("org.dmfs.contacts.ContactsManager",
							"updated memberships: "
								+ resolver.update(
									dataUri,
									values2,
									Data.RAW_CONTACT_ID + "=" + groupId + " and " + Data.MIMETYPE + "=?",
									new String[] { GroupMembership.CONTENT_ITEM_TYPE }));
					}
					else
					{
						// remember the existing uid to update the memberships later
						updatedGroups.put(groupId, uid);
					}
				}
			}
			finally
			{
				cursor.close();
			}

			// Second pass: only membership rows with a null or empty SYNC4 are read. Rows of raw
			// contacts that were not dirty, or that just got a new uid, are not in updatedGroups
			// and stay untouched.
			cursor = resolver.query(dataUri, new String[] { Data._ID, Data.RAW_CONTACT_ID, Data.SYNC4 }, Data.MIMETYPE
				+ "=? and (" + Data.SYNC4 + " is null or " + Data.SYNC4 + "=?)", new String[] {
				GroupMembership.CONTENT_ITEM_TYPE, "" }, null);
			if (cursor == null)
			{
				Logger.v("org.dmfs.contacts.ContactsManager", "c2 = null; time to update uids: "
					+ (System.currentTimeMillis() - start) + " ms");
				// This early return skips the final timing log.
				return;
			}

			try
			{
				ContentValues values2 = new ContentValues();

				while (cursor.moveToNext())
				{
					// membership id and contact id
					Long memberShipId = cursor.getLong(0);
					Long contactId = cursor.getLong(1);

					if (updatedGroups.containsKey(contactId))
					{
						values2.put(Data.SYNC4, (String) updatedGroups.get(contactId));

						// The update runs while the log message is built.
						Logger.v(
							"org.dmfs.contacts.ContactsManager",
							"updated memberships: "
								+ resolver.update(dataUri, values2, Data._ID + "=" + memberShipId + " and "
									+ Data.MIMETYPE + "=?", new String[] { GroupMembership.CONTENT_ITEM_TYPE }));
					}

				}
			}
			finally
			{
				cursor.close();
			}

		}
		Logger
			.v("org.dmfs.contacts.ContactsManager", "time to update uids: " + (System.currentTimeMillis() - start)
				+ " ms");
	}


	/**
	 * executes all pending batches
	 */
	public void flush()
	{
		// Pending batches run in the order they were filled, and before the current batch, so
		// operations execute in creation order.
		Iterator iterator = pendingBatches.iterator();
		do
		{
			if (!iterator.hasNext())
				break;
			BatchOperations previousBatch = (BatchOperations) iterator.next();
			previousBatch.execute();
		}
		while (true);
		pendingBatches.clear();
		currentBatch.execute();
	}


	/**
	 * enable aggregation for all raw contacts of the account that have it disabled
	 */
	public void enableAggregation()
	{
		long start = System.currentTimeMillis();
		// AGGREGATION_MODE_DEFAULT is 0, so this selects every raw contact whose aggregation is
		// not already in default mode.
		Cursor cursor = resolver.query(rawContactsUri, new String[] { RawContacts._ID },
			"account_name=? and account_type=?  and aggregation_mode!=0", new String[] { account.name, account.type },
			null);
		int c = 0;
		if (cursor != null)
		{
			try
			{
				// the operations are applied in chunks
				BatchOperations b = new BatchOperations(resolver, ContactsContract.AUTHORITY);

				ContentValues aggregation = new ContentValues(1);
				aggregation.put(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DEFAULT);

				// values for the name rows of each contact
				ContentValues group_membership = new ContentValues(1);
				group_membership.put(Data.SYNC4, 1);

				ArrayList ops = new ArrayList(1000);

				while (cursor.moveToNext())
				{
					long contactId = cursor.getLong(0);

					ContentProviderOperation.Builder builder;

					// Yielding is allowed at contacts 0, 20, 40, and so on, so the provider may
					// yield between these chunks.
					builder = ContentProviderOperation
						.newUpdate(ContentUris.withAppendedId(rawContactsUri, contactId))
						.withValues(aggregation).withYieldAllowed(c % 20 == 0);
					ops.add(builder.build());

					ops.add(ContentProviderOperation
						.newUpdate(dataUri)
						.withValues(group_membership)
						.withSelection("raw_contact_id=? and mimetype=?",
							new String[] { Long.toString(contactId),
								StructuredName.CONTENT_ITEM_TYPE }).build());

					c++;
					// Each contact adds two operations, so the limit is first passed at 1002
					// operations, i.e. 501 contacts. The list is cleared only after applyBatch
					// returns, because applyBatch works on views of it.
					if (ops.size() > 1000)
					{
						applyBatch(b, ops);
						ops.clear();
					}
				}

				// Applies the remainder. An empty list is a no-op in applyBatch.
				applyBatch(b, ops);
			}
			finally
			{
				cursor.close();
			}
			Logger.v("org.dmfs.contacts.ContactsManager", "enabled aggregation for " + c + " contacts in "
				+ (System.currentTimeMillis() - start) + " ms");
		}
	}

}
