package org.dmfs.stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;


/**
 * STAND-IN for Android's contacts provider (authority {@code com.android.contacts}), which Robolectric does not have. Not part of the app.
 * <p>
 * It stores raw_contacts, data, groups, settings and sync state (the data blob of an account, as android/syncstate writes it) rows for real in an SQLite database and follows the provider's rules the app relies on: the
 * {@code caller_is_syncadapter} query parameter (writes of other callers mark the raw contact or group dirty, their deletes only flag rows deleted;
 * a sync adapter's deletes remove the rows and their data), the {@code account_name}/{@code account_type} query parameters (they scope queries,
 * updates and deletes and fill inserted rows), the display name of an inserted structured name made from its parts when none is given, and back references in {@link #applyBatch(ArrayList)}, which runs in one transaction. Tests register
 * it with {@code Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY)}.
 */
public class ContactsProviderStandIn extends ContentProvider
{
	private static final int RAW_CONTACTS = 1;
	private static final int RAW_CONTACT = 2;
	private static final int DATA = 3;
	private static final int DATA_ROW = 4;
	private static final int GROUPS = 5;
	private static final int GROUP = 6;
	private static final int SETTINGS = 7;
	private static final int SYNC_STATE = 8;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ROW);
		MATCHER.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "groups/#", GROUP);
		MATCHER.addURI(ContactsContract.AUTHORITY, "settings", SETTINGS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "syncstate", SYNC_STATE);
	}

	private static final String SYNC_COLUMNS = "sourceid TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT, dirty INTEGER NOT NULL DEFAULT 0, "
		+ "deleted INTEGER NOT NULL DEFAULT 0, version INTEGER NOT NULL DEFAULT 1, account_name TEXT, account_type TEXT";

	private SQLiteOpenHelper mHelper;


	@Override
	public boolean onCreate()
	{
		// an in-memory database: every registered instance starts empty
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + SYNC_COLUMNS
					+ ", starred INTEGER NOT NULL DEFAULT 0, aggregation_mode INTEGER NOT NULL DEFAULT 0, contact_id INTEGER)");
				StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, "
					+ "mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0, "
					+ "data_version INTEGER NOT NULL DEFAULT 0, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT");
				for (int i = 1; i <= 15; ++i)
				{
					data.append(", data").append(i);
				}
				db.execSQL(data.append(")").toString());
				// what the provider's data view adds from the raw contact
				db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type, "
					+ "raw_contacts.sourceid AS sourceid, raw_contacts.contact_id AS contact_id, NULL AS photo_id, NULL AS photo_file_id, "
					+ "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = data.raw_contact_id AND n.mimetype = '"
					+ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "') AS display_name "
					+ "FROM data JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id)");
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + SYNC_COLUMNS
					+ ", title TEXT, notes TEXT, system_id TEXT, group_visible INTEGER NOT NULL DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1)");
				db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER NOT NULL DEFAULT 0, "
					+ "should_sync INTEGER NOT NULL DEFAULT 1, UNIQUE (account_name, account_type) ON CONFLICT REPLACE)");
				db.execSQL("CREATE TABLE _sync_state (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, data BLOB, "
					+ "UNIQUE (account_name, account_type) ON CONFLICT REPLACE)");
			}


			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}


	private static boolean isSyncAdapter(Uri uri)
	{
		return Boolean.parseBoolean(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
	}


	/**
	 * The selection limited to the row of the uri (if it names one) and to the account of the query parameters (if given).
	 */
	private static String where(Uri uri, int match, String selection, ArrayList<String> args)
	{
		StringBuilder where = new StringBuilder("1");
		if (match == RAW_CONTACT || match == DATA_ROW || match == GROUP)
		{
			where.append(" AND _id=?");
			args.add(uri.getLastPathSegment());
		}
		String accountName = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
		String accountType = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE);
		if (accountName != null && accountType != null)
		{
			where.append(" AND account_name=? AND account_type=?");
			args.add(accountName);
			args.add(accountType);
		}
		if (selection != null && selection.length() > 0)
		{
			where.append(" AND (").append(selection).append(")");
		}
		return where.toString();
	}


	private static ArrayList<String> args(String[] selectionArgs)
	{
		return new ArrayList<String>(selectionArgs == null ? Arrays.<String> asList() : Arrays.asList(selectionArgs));
	}


	private static String table(int match)
	{
		switch (match)
		{
			case RAW_CONTACTS:
			case RAW_CONTACT:
				return "raw_contacts";
			case DATA:
			case DATA_ROW:
				return "view_data";
			case GROUPS:
			case GROUP:
				return "groups";
			case SETTINGS:
				return "settings";
			case SYNC_STATE:
				return "_sync_state";
			default:
				throw new IllegalArgumentException("unknown uri " + match);
		}
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		int match = MATCHER.match(uri);
		ArrayList<String> args = new ArrayList<String>();
		String where = where(uri, match, selection, args);
		args.addAll(args(selectionArgs));
		return mHelper.getReadableDatabase().query(table(match), projection, where, args.toArray(new String[args.size()]), null, null, sortOrder);
	}


	@Override
	public String getType(Uri uri)
	{
		return null;
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		int match = MATCHER.match(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues row = new ContentValues(values);
		String accountName = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
		String accountType = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE);
		boolean syncAdapter = isSyncAdapter(uri);
		long id;
		switch (match)
		{
			case RAW_CONTACTS:
			case GROUPS:
				if (!row.containsKey("account_name") && accountName != null)
				{
					row.put("account_name", accountName);
					row.put("account_type", accountType);
				}
				if (!syncAdapter)
				{
					row.put("dirty", 1);
				}
				id = db.insertOrThrow(table(match), null, row);
				break;
			case DATA:
				Long rawContactId = row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
				if (rawContactId == null || rawContactId < 0)
				{
					throw new IllegalArgumentException("raw_contact_id is required");
				}
				fillDisplayName(row);
				id = db.insertOrThrow("data", null, row);
				touchRawContacts(db, "_id=?", new String[] { rawContactId.toString() }, syncAdapter);
				break;
			case SETTINGS:
			case SYNC_STATE:
				id = db.insertOrThrow(table(match), null, row);
				break;
			default:
				throw new IllegalArgumentException("can not insert into " + uri);
		}
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}


	/**
	 * A structured name without a display name gets one from its parts, as the provider makes it: prefix, given, middle and family name, then ", " and
	 * the suffix.
	 */
	private static void fillDisplayName(ContentValues row)
	{
		if (!StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString(ContactsContract.Data.MIMETYPE))
			|| !TextUtils.isEmpty(row.getAsString(StructuredName.DISPLAY_NAME)))
		{
			return;
		}
		StringBuilder name = new StringBuilder();
		for (String part : new String[] { StructuredName.PREFIX, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME,
			StructuredName.SUFFIX })
		{
			String value = row.getAsString(part) == null ? "" : row.getAsString(part).trim();
			if (value.length() > 0)
			{
				name.append(name.length() == 0 ? "" : StructuredName.SUFFIX.equals(part) ? ", " : " ").append(value);
			}
		}
		if (name.length() > 0)
		{
			row.put(StructuredName.DISPLAY_NAME, name.toString());
		}
	}


	/**
	 * Raw contacts whose data a caller other than the sync adapter changed become dirty and get a new version.
	 */
	private static void touchRawContacts(SQLiteDatabase db, String rawContactSelection, String[] args, boolean syncAdapter)
	{
		db.execSQL("UPDATE raw_contacts SET version = version + 1" + (syncAdapter ? "" : ", dirty = 1") + " WHERE " + rawContactSelection, args);
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int match = MATCHER.match(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ArrayList<String> args = new ArrayList<String>();
		String where = where(uri, match, selection, args);
		args.addAll(args(selectionArgs));
		String[] whereArgs = args.toArray(new String[args.size()]);
		boolean syncAdapter = isSyncAdapter(uri);
		ContentValues row = new ContentValues(values);
		switch (match)
		{
			case RAW_CONTACTS:
			case RAW_CONTACT:
			case GROUPS:
			case GROUP:
				if (!syncAdapter)
				{
					row.put("dirty", 1);
				}
				String[] ids = idsOf(db, table(match), where, whereArgs);
				db.execSQL("UPDATE " + table(match) + " SET version = version + 1 WHERE _id IN (" + marks(ids) + ")", ids);
				return db.update(table(match), row, "_id IN (" + marks(ids) + ")", ids);
			case DATA:
			case DATA_ROW:
				String[] dataIds = idsOf(db, "view_data", where, whereArgs);
				touchRawContacts(db, "_id IN (SELECT raw_contact_id FROM data WHERE _id IN (" + marks(dataIds) + "))", dataIds, syncAdapter);
				return db.update("data", row, "_id IN (" + marks(dataIds) + ")", dataIds);
			case SETTINGS:
				return db.update("settings", row, where, whereArgs);
			default:
				throw new IllegalArgumentException("can not update " + uri);
		}
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int match = MATCHER.match(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ArrayList<String> args = new ArrayList<String>();
		String where = where(uri, match, selection, args);
		args.addAll(args(selectionArgs));
		String[] whereArgs = args.toArray(new String[args.size()]);
		boolean syncAdapter = isSyncAdapter(uri);
		String[] ids;
		switch (match)
		{
			case RAW_CONTACTS:
			case RAW_CONTACT:
				ids = idsOf(db, "raw_contacts", where, whereArgs);
				if (!syncAdapter)
				{
					db.execSQL("UPDATE raw_contacts SET deleted = 1, dirty = 1 WHERE _id IN (" + marks(ids) + ")", ids);
					return ids.length;
				}
				db.delete("data", "raw_contact_id IN (" + marks(ids) + ")", ids);
				return db.delete("raw_contacts", "_id IN (" + marks(ids) + ")", ids);
			case GROUPS:
			case GROUP:
				ids = idsOf(db, "groups", where, whereArgs);
				if (!syncAdapter)
				{
					db.execSQL("UPDATE groups SET deleted = 1, dirty = 1 WHERE _id IN (" + marks(ids) + ")", ids);
					return ids.length;
				}
				String[] memberArgs = Arrays.copyOf(ids, ids.length + 1);
				memberArgs[ids.length] = ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE;
				// data1 holds the group id as a number: compared with the ids of the table, not with the text of the parameters
				db.delete("data", "data1 IN (SELECT _id FROM groups WHERE _id IN (" + marks(ids) + ")) AND mimetype=?", memberArgs);
				return db.delete("groups", "_id IN (" + marks(ids) + ")", ids);
			case DATA:
			case DATA_ROW:
				ids = idsOf(db, "view_data", where, whereArgs);
				touchRawContacts(db, "_id IN (SELECT raw_contact_id FROM data WHERE _id IN (" + marks(ids) + "))", ids, syncAdapter);
				return db.delete("data", "_id IN (" + marks(ids) + ")", ids);
			case SETTINGS:
				return db.delete("settings", where, whereArgs);
			default:
				throw new IllegalArgumentException("can not delete " + uri);
		}
	}


	/**
	 * The ids of the selected rows, taken before a write changes what the selection matches.
	 */
	private static String[] idsOf(SQLiteDatabase db, String table, String where, String[] whereArgs)
	{
		ArrayList<String> ids = new ArrayList<String>();
		Cursor c = db.query(table, new String[] { "_id" }, where, whereArgs, null, null, null);
		try
		{
			while (c.moveToNext())
			{
				ids.add(c.getString(0));
			}
		}
		finally
		{
			c.close();
		}
		return ids.toArray(new String[ids.size()]);
	}


	/**
	 * One parameter mark for each id, comma separated.
	 */
	private static String marks(String[] ids)
	{
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < ids.length; ++i)
		{
			marks.append(i == 0 ? "?" : ",?");
		}
		return marks.toString();
	}


	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
	{
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		}
		finally
		{
			db.endTransaction();
		}
	}
}
