/*
 * Reads and writes Android contact groups and group memberships for one account, using the
 * contacts provider and a separate pending-membership provider. A static cache maps group row ids
 * to Group snapshots and upper-cased titles to sets of row ids. prepareAccount creates the shared
 * instance and fills that cache, and getGroupRowId needs the cache to be loaded. GroupEditors from
 * newGroup, getGroup and getGroupBySource all queue into the same two batches, one for the
 * contacts authority and one for the pending-membership authority. flush runs the group batch,
 * then has every editor queue its membership changes, runs that batch, and queries a trigger URI
 * to signal the membership provider.
 */
package org.dmfs.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dmfs.contacts.providers.PendingMembershipContract;
import org.dmfs.contacts.providers.UriProvider;
import org.dmfs.logging.Logger;

public class ContactsProviderHelper implements GroupEditorProvider
{
	private static final String TAG = "org.dmfs.contacts.GroupManager";
	/**
	 * Replaced on every prepareAccount call; getInstance returns null until the first call.
	 */
	private static ContactsProviderHelper sInstance;
	private final ContentResolver mContentResolver;
	private final Context mContext;
	/**
	 * Shared by every editor this helper hands out; changes are queued here and applied by commit,
	 * execute or flush.
	 */
	private final BatchOperations mBatchOperation;
	/**
	 * Built on the pending-membership provider's authority, so membership changes go there instead
	 * of straight into the contacts Data table.
	 */
	private final BatchOperations mMemberBatchOperation;
	private final UriProvider mPendingMembershipUris;

	public static class Group
	{
		public final String displayName;
		public final long rowId;
		public final String accountName;
		public final String accountType;
		public final String systemId;
		public final String notes;
		public final int visible;
		public final String groupType;


		public Group(String displayname, long rowId, String accountType, String accountName, String systemId,
				String notes, int visible, String groupType)
		{
			super();
			this.displayName = displayname;
			this.rowId = rowId;
			this.accountName = accountName;
			this.accountType = accountType;
			this.systemId = systemId;
			this.notes = notes;
			this.visible = visible;
			this.groupType = groupType;
		}
	}

	private final String mAccountName;
	private final String mAccountType;
	private final Uri mMembersUri;
	private final Uri mEntityUri;
	private final Uri mGroupEntityUri;

	/**
	 * Static and shared by all helper instances; loadGroupMap fills it with the non-deleted groups
	 * of every account, keyed by row id.
	 */
	private static Map<Long, Group> sGroupMap;
	/**
	 * Keys are upper-cased titles, so lookups ignore case; one name can map to several ids, e.g.
	 * the same title in two accounts or with two group types.
	 */
	private static Map<String, Set<Long>> sGroupNames;

	/**
	 * holds references to all editors
	 */
	private final ArrayList<GroupEditor> mEditors = new ArrayList<GroupEditor>(8);


	public ContactsProviderHelper(Context context, String accountName, String accountType)
	{
		mAccountName = accountName;
		mAccountType = accountType;
		mContext = context;
		mContentResolver = mContext.getContentResolver();
		mPendingMembershipUris = PendingMembershipContract.getUriProvider(context);
		// The account parameters limit requests to this account, and the sync-adapter flag marks
		// them as coming from a sync adapter; mGroupEntityUri is built the same way.
		mEntityUri = ContactsContract.Groups.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, mAccountName)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, mAccountType)
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		mMembersUri = android.provider.ContactsContract.Data.CONTENT_URI.buildUpon()
				.appendQueryParameter(RawContacts.ACCOUNT_NAME, mAccountName)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, mAccountType)
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		mGroupEntityUri = ContactsContract.Groups.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, mAccountName)
				.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, mAccountType)
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

		mBatchOperation = new BatchOperations(mContentResolver, "com.android.contacts");
		mMemberBatchOperation = new BatchOperations(mContentResolver, mPendingMembershipUris.authority);
	}


	/**
	 * Must run before getGroupRowId, which throws while the cache is unloaded; it also drops any
	 * editors held by the previous instance.
	 */
	public static void prepareAccount(Context context, String accountName, String accountType)
	{
		sInstance = new ContactsProviderHelper(context, accountName, accountType);
		loadGroupMap(context.getContentResolver());
	}


	public static ContactsProviderHelper getInstance()
	{
		return sInstance;
	}


	/**
	 * Returns the Id for the given group. If there are multiple such groups it returns the first it finds. If no such group exists it returns -1.
	 *
	 * @param groupName
	 * @return
	 */
	public long getGroupIdByName(String groupName)
	{
		// Deleted groups are skipped; no sort order is given, so when several titles match, which
		// id comes first is up to the provider.
		Cursor c = mContentResolver.query(mEntityUri, new String[] { ContactsContract.Groups._ID }, ContactsContract.Groups.DELETED + "=0 and "
				+ ContactsContract.Groups.TITLE + "=?", new String[] { groupName }, null);
		try
		{
			if (c.moveToFirst())
			{
				return c.getLong(0);
			}
			return -1;
		}
		finally
		{
			c.close();
		}
	}


	public boolean execute()
	{
		return mBatchOperation.execute();
	}


	/**
	 * Create a new contact group in this account.
	 *
	 * @param group
	 *            the group details.
	 * @return The id of the new group.
	 */
	public long createGroup(Group group)
	{
		// Uses this helper's account, not group.accountName or accountType, and ignores rowId,
		// systemId and groupType; unlike the other overload it leaves the static cache untouched.
		Logger.v(TAG, "creating group " + group.displayName + " in " + mAccountType + ":" + mAccountName);
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Groups.ACCOUNT_TYPE, mAccountType);
		values.put(ContactsContract.Groups.ACCOUNT_NAME, mAccountName);
		values.put(ContactsContract.Groups.NOTES, group.notes);
		values.put(ContactsContract.Groups.TITLE, group.displayName);
		values.put(ContactsContract.Groups.GROUP_VISIBLE, group.visible);

		// Inserted at once rather than batched, so the new row id is available right away.
		Uri result = mContext.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, values);
		return ContentUris.parseId(result);
	}


	/**
	 * Create a new contact group in this account.
	 *
	 * @param groupname
	 *            the name of the group.
	 * @param grouptype
	 *            the type of the group.
	 * @return The id of the new group.
	 */
	public long createGroup(String groupname, String grouptype)
	{
		Logger.v(TAG, "creating group " + groupname + " in " + mAccountType + ":" + mAccountName);
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Groups.ACCOUNT_TYPE, mAccountType);
		values.put(ContactsContract.Groups.ACCOUNT_NAME, mAccountName);
		values.put(ContactsContract.Groups.NOTES, "");
		values.put(ContactsContract.Groups.TITLE, groupname);
		values.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
		// SYNC3 holds the group type; getGroupRowId, getGroupName, setGroupType and loadGroups all
		// read it as the type.
		values.put(ContactsContract.Groups.SYNC3, grouptype);
		// For the "categories" type the name also serves as SOURCE_ID.
		if ("categories".equals(grouptype))
		{
			values.put(ContactsContract.Groups.SOURCE_ID, groupname);
		}

		Uri result = mContext.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, values);
		long id = ContentUris.parseId(result);
		// Updating the cache lets a later getGroupRowId call with the same name and type find this
		// group without a reload.
		sGroupMap.put(id, new Group(groupname, id, mAccountType, mAccountName, null, "", 1, grouptype));
		Set<Long> idset = sGroupNames.get(groupname.toUpperCase());
		if (idset == null)
		{
			idset = new HashSet<Long>();
			sGroupNames.put(groupname.toUpperCase(), idset);
		}
		idset.add(id);
		return id;
	}


	/**
	 * returns the group id of a group with the given name and grouptype for the current account. If the group
	 * does not exist it will be created
	 *
	 * @param groupname
	 * @return
	 * @throws IOException
	 */
	public long getGroupRowId(String groupname, String grouptype) throws IOException
	{
		if (sGroupMap == null || sGroupNames == null)
		{
			Logger.v(TAG, "GroupManager not initialized");
			throw new IOException("Groupmanager not initialized");
		}
		String existingName = null;
		// "Friends" and "FRIENDS" both look up the key "FRIENDS".
		Set<Long> ids = sGroupNames.get(groupname.toUpperCase());
		if (ids != null)
		{
			for (Long id : ids)
			{
				Group g = sGroupMap.get(id);
				// A match needs the same account, account type and group type; any other cached
				// group with this name only supplies its spelling.
				if (g != null && mAccountName.equals(g.accountName) && mAccountType.equals(g.accountType) && grouptype.equals(g.groupType))
				{
					return id;
				}
				// If "Family" exists only in another account, a request for "FAMILY" creates a
				// group titled "Family". When several groups qualify, which one supplies the name
				// depends on set iteration order.
				if (existingName == null && g != null)
				{
					existingName = g.displayName;
				}
			}
		}
		return createGroup(existingName != null ? existingName : groupname, grouptype);
	}


	/**
	 * initialize group types for groups which haven't been initialized yet
	 */
	public static void setGroupType(ContentResolver cr, String groupType, String accountType, String accountName)
	{
		// With no type given, nothing is changed.
		if (groupType == null)
		{
			Logger.v(TAG, "no group type set yet");
		}
		else
		{
			long start = System.currentTimeMillis();
			// Selects only this account's groups whose SYNC3 is null; each one gets the given type
			// and its SYSTEM_ID cleared.
			Cursor c = cr
					.query(ContactsContract.Groups.CONTENT_URI, new String[] { ContactsContract.Groups._ID, ContactsContract.Groups.TITLE,
							ContactsContract.Groups.SYSTEM_ID, ContactsContract.Groups.SYNC3 }, ContactsContract.Groups.ACCOUNT_TYPE + "=? and "
							+ ContactsContract.Groups.ACCOUNT_NAME + "=? and " + ContactsContract.Groups.SYNC3 + " is null", new String[] { accountType,
							accountName }, null);
			if (c != null)
			{
				// Updates are collected while the cursor is read and applied together after it is
				// closed.
				BatchOperations ops = new BatchOperations(cr, "com.android.contacts");
				try
				{
					while (c.moveToNext())
					{
						Long rowid = c.getLong(0);
						String title = c.getString(1);
						String systemid = c.getString(2);
						String type = c.getString(3);
						Logger.v(TAG, "processing group " + title + "  :  " + type + "  :  " + systemid);
						// check if group type has already been set. this should actually not happen, because we already check
						// in the query if group type is null
						if (TextUtils.isEmpty(type))
						{
							Logger.v(TAG, "init group " + title + "  :  " + groupType);
							Uri groupuri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, rowid).buildUpon()
									.appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
									.appendQueryParameter(RawContacts.ACCOUNT_TYPE, accountType)
									.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
							ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(groupuri);
							builder.withValue(ContactsContract.Groups.SYNC3, groupType);
							// reset system id in order to force client group creation
							ops.addOperation(builder.withValue(ContactsContract.Groups.SYSTEM_ID, null).build());
						}
					}
				}
				finally
				{
					c.close();
				}
				ops.execute();
				Logger.v(TAG, "performed group updates in: " + (System.currentTimeMillis() - start) + "ms");
			}
			else
			{
				Logger.v(TAG, "no group updates performed");
			}
		}
	}


	/**
	 * Returns null if the cache is not loaded, the id is unknown, or the type differs;
	 * TextUtils.equals treats two nulls as equal, so a null type matches an untyped group.
	 */
	public static String getGroupName(long rowid, String grouptype)
	{
		String name = null;
		if (sGroupMap == null)
		{
			Logger.v(TAG, "GroupManager not initialized");
		}
		else
		{
			Group group = sGroupMap.get(rowid);
			if (group != null && TextUtils.equals(grouptype, group.groupType))
				name = group.displayName;
		}
		return name;
	}


	/**
	 * Loads all group properties in the group map
	 *
	 * @param cr
	 */
	public static void loadGroupMap(ContentResolver cr)
	{
		// Fresh maps are assigned before the query, so earlier contents are dropped even if the
		// query returns nothing.
		sGroupMap = new HashMap<Long, Group>();
		sGroupNames = new HashMap<String, Set<Long>>();
		Cursor c = cr.query(ContactsContract.Groups.CONTENT_URI.buildUpon().build(), new String[] { ContactsContract.Groups._ID,
				ContactsContract.Groups.TITLE, ContactsContract.Groups.DELETED, ContactsContract.Groups.SYSTEM_ID,
				ContactsContract.Groups.ACCOUNT_NAME, ContactsContract.Groups.ACCOUNT_TYPE, ContactsContract.Groups.NOTES,
				ContactsContract.Groups.GROUP_VISIBLE, ContactsContract.Groups.SYNC3 }, ContactsContract.Groups.DELETED + "=0", null, null);

		if (c != null)
		{
			try
			{
				while (c.moveToNext())
				{
					try
					{
						// Indices follow the projection: 0 id, 1 title, 3 system id, 4 account
						// name, 5 account type, 6 notes, 7 visible, 8 SYNC3; the constructor takes
						// account type before account name, hence 5 before 4.
						Group group = new Group(c.getString(1), c.getLong(0), c.getString(5), c.getString(4), c.getString(3), c.getString(6),
								c.getInt(7), c.getString(8));
						sGroupMap.put(c.getLong(0), group);
						// A null title throws here after the group is already in sGroupMap; the
						// catch logs it and the loop goes on, so that group is found by id but not
						// by name.
						Set<Long> idset = sGroupNames.get(c.getString(1).toUpperCase());
						if (idset == null)
						{
							idset = new HashSet<Long>();
							sGroupNames.put(c.getString(1).toUpperCase(), idset);
						}
						idset.add(c.getLong(0));
					}
					catch (Exception e)
					{
						Logger.v(TAG, "can not load group");
						e.printStackTrace();
					}
				}
			}
			finally
			{
				if (c != null)
					c.close();
			}

		}

	}


	@Override
	public void loadGroups(CursorLoader callback)
	{
		// Skips "categories" groups; in SQL a null SYNC3 makes "!=" yield null, so untyped groups
		// are left out too. Deleted rows are not filtered, and DELETED and DIRTY go to the
		// callback.
		Cursor c = mContentResolver.query(mGroupEntityUri, new String[] { Groups._ID, Groups.SOURCE_ID, Groups.SYNC1, Groups.SYNC2, Groups.DELETED,
				Groups.DIRTY, Groups.TITLE, Groups.SYNC3 }, Groups.SYNC3 + "!=?", new String[] { "categories" }, null);

		if (c != null)
		{
			try
			{
				while (c.moveToNext())
				{
					callback.loadGroup(c);
				}
			}
			finally
			{
				c.close();
			}
		}
	}


	@Override
	public boolean loadMembers(long groupId, CursorLoader callback)
	{
		// Reads rows of the group-membership type for this group; groupId is a long, so building
		// it into the selection yields a plain number.
		Cursor c = mContentResolver.query(mMembersUri, null, Data.MIMETYPE + "=? and " + GroupMembership.GROUP_ROW_ID + "=" + groupId,
				new String[] { GroupMembership.CONTENT_ITEM_TYPE }, null);
		if (c != null)
		{
			try
			{
				while (c.moveToNext())
				{
					callback.loadMember(c);
				}
			}
			finally
			{
				c.close();
			}

			// now fetch all members which are still in the pending memberships table
			c = mContentResolver.query(mPendingMembershipUris.getUri("pending_memberships"), null, "group_id"
					+ "=" + groupId, null, null);
			// Pending rows go to the same loadMember callback, so the caller sees stored and
			// pending members alike.
			if (c != null)
			{
				try
				{
					while (c.moveToNext())
					{
						callback.loadMember(c);
					}
				}
				finally
				{
					c.close();
				}
				// True only when both queries returned a cursor; false can still come after some
				// members were already passed to the callback.
				return true;
			}
		}

		return false;
	}


	@Override
	public GroupEditor newGroup()
	{
		// Recorded in mEditors so commitMembers can reach it; the list is never cleared, so every
		// later commitMembers asks each earlier editor again.
		GroupEditor ed = new GroupEditor(mAccountName, mAccountType, mBatchOperation, mMemberBatchOperation);
		mEditors.add(ed);
		ed.setUriProvider(mPendingMembershipUris);
		return ed;
	}


	@Override
	public GroupEditor getGroup(long groupId)
	{
		GroupEditor ed = new GroupEditor(mAccountName, mAccountType, groupId, mBatchOperation, mMemberBatchOperation);
		mEditors.add(ed);
		ed.setUriProvider(mPendingMembershipUris);
		return ed;
	}


	@Override
	public GroupEditor getGroupBySource(String sourceId)
	{
		GroupEditor ed = new GroupEditor(mAccountName, mAccountType, sourceId, mBatchOperation, mMemberBatchOperation);
		mEditors.add(ed);
		ed.setUriProvider(mPendingMembershipUris);
		return ed;
	}


	/**
	 * Same as execute but discards the result.
	 */
	public void commit()
	{
		mBatchOperation.execute();
	}


	/**
	 * Applies the group changes, then the membership changes.
	 */
	public void flush()
	{
		commit();
		// Runs after commit, so the membership changes are queued and applied only after the group
		// batch has run.
		commitMembers();
	}


	public void commitMembers()
	{
		// Each editor queues into the shared membership batch, which then runs once for all of
		// them.
		for (GroupEditor ed : mEditors)
		{
			ed.commitMembers(mMemberBatchOperation);
		}

		mMemberBatchOperation.execute();
		Logger.v(TAG, "trigger memberships");

		// send update signal
		Cursor c = mContentResolver.query(mPendingMembershipUris.getUri("trigger_flush"), null,
				RawContacts.ACCOUNT_NAME + "=? and " + RawContacts.ACCOUNT_TYPE + "=?", new String[] { mAccountName, mAccountType }, null);
		// The query serves only as a signal for this account; the cursor is closed without being
		// read.
		if (c != null)
		{
			c.close();
		}
	}
}
