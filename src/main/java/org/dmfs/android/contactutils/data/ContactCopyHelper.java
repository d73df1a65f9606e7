package org.dmfs.android.contactutils.data;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;


/**
 * Keeps the pending copy records: one per source raw contact and destination account, with the options of its copy. A record waits while the
 * destination's sync has to complete first. Records live in a database, so a copy survives the worker service and a reboot.
 */
public final class ContactCopyHelper
{
	private static final String TABLE = "pending_records";

	public static final String RAW_CONTACT_ID = "raw_contact_id";
	public static final String ACCOUNT_NAME = "account_name";
	public static final String ACCOUNT_TYPE = "account_type";
	public static final String WAIT_FOR_SYNC = "wait_for_sync";
	public static final String MERGE_SOURCE = "merge_source";
	public static final String MERGE_DESTINATION = "merge_destination";
	public static final String OVERRIDE_PHOTOS = "override_photos";

	private final SQLiteOpenHelper mOpenHelper;
	private SQLiteDatabase mDb;


	public ContactCopyHelper(Context context)
	{
		mOpenHelper = new SQLiteOpenHelper(context, "contact_copy.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + RAW_CONTACT_ID + " INTEGER NOT NULL, " + ACCOUNT_NAME
					+ " TEXT NOT NULL, " + ACCOUNT_TYPE + " TEXT NOT NULL, " + WAIT_FOR_SYNC + " INTEGER, " + MERGE_SOURCE + " INTEGER, " + MERGE_DESTINATION
					+ " INTEGER, " + OVERRIDE_PHOTOS + " INTEGER, UNIQUE (" + RAW_CONTACT_ID + ", " + ACCOUNT_NAME + ", " + ACCOUNT_TYPE
					+ ") ON CONFLICT REPLACE)");
			}


			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
	}


	public void open()
	{
		mDb = mOpenHelper.getWritableDatabase();
	}


	public void close()
	{
		mOpenHelper.close();
	}


	/**
	 * Adds a record for the given source raw contact and destination (replacing an earlier one for both).
	 */
	public void addRecord(long rawContactId, Account destination, boolean waitForSync, boolean mergeSource, boolean mergeDestination,
		boolean overridePhotos)
	{
		ContentValues values = new ContentValues();
		values.put(RAW_CONTACT_ID, rawContactId);
		values.put(ACCOUNT_NAME, destination.name);
		values.put(ACCOUNT_TYPE, destination.type);
		values.put(WAIT_FOR_SYNC, waitForSync);
		values.put(MERGE_SOURCE, mergeSource);
		values.put(MERGE_DESTINATION, mergeDestination);
		values.put(OVERRIDE_PHOTOS, overridePhotos);
		mDb.insert(TABLE, null, values);
	}


	/**
	 * Counts the pending records: those that can be copied now, plus the waiting ones if <code>includeWaiting</code>, or the waiting ones only if
	 * <code>onlyWaiting</code>.
	 */
	public int countPendingContacts(boolean includeWaiting, boolean onlyWaiting)
	{
		String selection = onlyWaiting ? WAIT_FOR_SYNC + "=1" : includeWaiting ? null : WAIT_FOR_SYNC + "=0";
		return (int) DatabaseUtils.queryNumEntries(mDb, TABLE, selection);
	}


	/**
	 * Returns the oldest record that can be copied now, or <code>null</code> if there is none.
	 */
	public ContentValues nextRecord()
	{
		Cursor cursor = mDb.query(TABLE, null, WAIT_FOR_SYNC + "=0", null, null, null, "_id", "1");
		try
		{
			if (!cursor.moveToFirst())
			{
				return null;
			}
			ContentValues record = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, record);
			return record;
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Removes the record of the given raw contact and destination and returns whether there was one.
	 */
	public boolean removeRecord(long rawContactId, Account destination)
	{
		return mDb.delete(TABLE, RAW_CONTACT_ID + "=? AND " + ACCOUNT_NAME + "=? AND " + ACCOUNT_TYPE + "=?", new String[] {
			Long.toString(rawContactId), destination.name, destination.type }) > 0;
	}


	/**
	 * The records that waited for a sync of the given account can be copied now.
	 */
	public void setSynced(Account account)
	{
		ContentValues values = new ContentValues();
		values.put(WAIT_FOR_SYNC, false);
		mDb.update(TABLE, values, ACCOUNT_NAME + "=? AND " + ACCOUNT_TYPE + "=?", new String[] { account.name, account.type });
	}


	/**
	 * Drops the records that wait for a sync.
	 */
	public void removeWaitingRecords()
	{
		mDb.delete(TABLE, WAIT_FOR_SYNC + "=1", null);
	}
}
