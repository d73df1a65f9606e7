package org.dmfs.contacts.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.dmfs.contacts.providers.PendingMembershipContract.PendingMembershipColumns;

/**
 * A {@link SQLiteOpenHelper} that creates the pending membership table. This table holds all memberships that require groups that don't exist, yet.
 * 
 */
public class PendingMembershipDatabaseHelper extends SQLiteOpenHelper
{

	private final static String TAG = "org.dmfs.contacts.providers.PendingMembershipsDatabaseHelper";

	private final static String CREATE_PENDING_MEMBERSHIPS_TABLE = "CREATE TABLE " + Tables.PENDING_MEMBERSHIPS
		+ " (" + " _id INTEGER PRIMARY KEY AUTOINCREMENT," + "group_id INTEGER," + "account_name TEXT,"
		+ "account_type TEXT,"
		+ "contact_uid TEXT," + "group_type TEXT" + ");";

	private final static String DATABASE_NAME = "pendingmemberships.db";

	/**
	 * This unique key blocks a second identical membership for the same group, contact and
	 * account. group_type is not part of the key.
	 */
	private static final String CREATE_PENDING_MEMBERSHIPS_INDEX = "CREATE UNIQUE INDEX " + "GROUP_INDEX" + " ON "
		+ Tables.PENDING_MEMBERSHIPS + " ( " + PendingMembershipColumns.GROUP_ID + ", " + PendingMembershipColumns.CONTACT_UID + ", "
		+ PendingMembershipColumns.ACCOUNT_NAME + ", " + PendingMembershipColumns.ACCOUNT_TYPE + " )";

	/**
	 * The database version. Users can only move forward to newer versions. Therefore it's important to support upgrades between all versions.
	 */
	final static int DATABASE_VERSION = 2;


	PendingMembershipDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}


	/**
	 * New installs get the current schema directly, so the create statement must already hold
	 * every column that onUpgrade adds.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(CREATE_PENDING_MEMBERSHIPS_TABLE);
		db.execSQL(CREATE_PENDING_MEMBERSHIPS_INDEX);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Only databases created before version 2 lack the account columns. ALTER TABLE ADD COLUMN
		// leaves both NULL in rows that already exist.
		if (oldVersion < 2)
		{
			// changes for version 2: add account_name and account_type columns
			db.execSQL("ALTER TABLE " + Tables.PENDING_MEMBERSHIPS + " ADD COLUMN " + PendingMembershipContract.PendingMemberships.ACCOUNT_NAME
				+ " TEXT;");
			db.execSQL("ALTER TABLE " + Tables.PENDING_MEMBERSHIPS + " ADD COLUMN " + PendingMembershipContract.PendingMemberships.ACCOUNT_TYPE
				+ " TEXT;");
		}
	}

	public interface Tables
	{
		/** The table containing pending group memberships */
		public final static String PENDING_MEMBERSHIPS = "pending_memberships";
	}
}
