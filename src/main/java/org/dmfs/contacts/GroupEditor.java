package org.dmfs.contacts;

import android.content.ContentProviderOperation;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;

import android.util.Base64;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.contacts.providers.UriProvider;
import org.dmfs.logging.Logger;

/**
 * GroupEditor is the class to add, modify or delete groups on the android device. TODO There's still no consistency in the methods. Maybe use constructor and method arguments instead
 * of instance variables.
 * 
 */
public class GroupEditor
{

	/**
	 * Value used as identifier for a non existing id
	 */
	private static final long NO_ID = -1;

	/**
	 * TAG that is used for logging
	 */
	private final static String TAG = "org.dmfs.contacts.GroupEditor";

	/**
	 * The group sync entity's backreference.
	 */
	private int mBackref = -1;

	/**
	 * The group sync entity's id or NO_ID if the group doesn't exist yet.
	 */
	private long mId = NO_ID;

	/**
	 * The group sync entity's source or null if the group doesn't exist yet.
	 */
	private String mSource = null;

	/**
	 * The group sync entity's account-name.
	 */
	private final String mAccountName;

	/**
	 * The group sync entity's account-type.
	 */
	private final String mAccountType;

	/**
	 * The BatchOperation instance to add group specific changes to.
	 */
	private final BatchOperations mOperations;

	/**
	 * The BatchOperation instance to add membership changes to. This MUST be a different BatchOperations instance than mOperations.
	 */
	private final BatchOperations mMembershipBatchOps;

	/*
	 * All data fields used by this editor. These constants are for internal use only, they must not be relied on by external classes.
	 */
	/**
	 * Data field: Source of the contact.
	 */
	static final String DATA_SOURCE = "sourceid";

	/**
	 * Data field: Etag of the contact.
	 */
	static final String DATA_ETAG = "sync1";

	/**
	 * Data field: UID of the contact.
	 */
	static final String DATA_UID = "sync2";

	/**
	 * Data field: group_type of the group
	 */
	static final String DATA_GROUP_TYPE = "sync3";

	/**
	 * The group sync entity's group_type. This value is mirroring DATA_GROUP_TYPE.
	 */
	private String mGroupType = null;

	/**
	 * URI of the groups table for sync adapter operations on this account.
	 */
	private final Uri mGroupsUri;

	private UriProvider mUris;

	private Set<String> mNewMembers;

	/**
	 * Creates a new group editor without specifying a group id via constructor.
	 * 
	 * @param accountName
	 *            the name of the account the group is to be saved into
	 * @param accountType
	 *            the type of the account the group is to be saved into
	 * @param operations
	 *            the BatchOperations queue to add all relevant changes to
	 * @param membershipBatchops
	 *            the BatchOperation instance to add membership changes to. This MUST be a different BatchOperations instance than 'operations'.
	 */
	public GroupEditor(String accountName, String accountType, BatchOperations operations, BatchOperations membershipBatchops)
	{
		// if we create a new group there's not yet an id or source to set
		this(accountName, accountType, NO_ID, null, operations, membershipBatchops);
	}

	/**
	 * Creates a new group editor with the given _id (if the group already exists) or NO_ID (if the group is to be inserted).
	 * 
	 * @param accountName
	 *            the name of the account the group is to be saved into
	 * @param accountType
	 * @param id
	 *            The _id of the group that is edited or NO_ID if a new group is to be inserted
	 * @param operations
	 *            the BatchOperations queue to add all relevant changes to
	 * @param membershipBatchOps
	 *            the BatchOperation instance to add membership changes to. This MUST be a different BatchOperations instance than 'operations'.
	 */
	public GroupEditor(String accountName, String accountType, long id, BatchOperations operations, BatchOperations membershipBatchOps)
	{
		this(accountName, accountType, id, null, operations, membershipBatchOps);
	}

	/**
	 * Creates a new group editor with the given source (if the group already exists) or null (if the group is to be inserted).
	 * 
	 * @param accountName
	 *            the name of the account the group is to be saved into
	 * @param accountType
	 *            the type of the account the group is to be saved into
	 * @param source
	 *            the group's source or null if it the group is to be inserted
	 * @param operations
	 *            the BatchOperations queue to add all relevant changes to
	 * @param membershipBatchOps
	 *            the BatchOperation instance to add membership changes to. This MUST be a different BatchOperations instance than 'operations'.
	 */
	public GroupEditor(String accountName, String accountType, String source, BatchOperations operations, BatchOperations membershipBatchOps)
	{
		// if we create an existing group we set its source and leave the id to be set later.
		this(accountName, accountType, NO_ID, source, operations, membershipBatchOps);
	}

	public GroupEditor(String accountName, String accountType, long id, String source, BatchOperations operations, BatchOperations membershipBatchOps)
	{
		mAccountName = accountName;
		mAccountType = accountType;
		mOperations = operations;
		mMembershipBatchOps = membershipBatchOps;
		mId = id;
		mSource = source;

		// CALLER_IS_SYNCADAPTER tells the contacts provider the change comes from the sync
		// adapter, so it doesn't mark rows dirty; account name and type scope the rows to this
		// account.
		mGroupsUri = ContactsContract.Groups.CONTENT_URI.buildUpon().appendQueryParameter(Groups.ACCOUNT_NAME, mAccountName).appendQueryParameter(Groups.ACCOUNT_TYPE, mAccountType)
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

	}

	/**
	 * Sets the UriProvider used by this editor. We need it for pending_memberships
	 * 
	 * @param uris
	 */
	public void setUriProvider(UriProvider uris)
	{
		mUris = uris;
	}

	/**
	 * Inserts the group into the contact provider. Note: When previously created in the already specified BatchOperations queue an error might occur since these changes are neither updated
	 * nor removed. Use only if the changes have been committed to the database yet and the BatchOperations queue can be reused.
	 * 
	 * @throws IOException
	 */
	public void insert(String source, String etag, String uid, String type) throws IOException
	{
		// Refuses a second insert once this editor refers to an existing row or an already queued
		// insert.
		if (mId != NO_ID || mBackref != -1)
		{
			throw new IOException("reference already set");
		}
		ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newInsert(mGroupsUri).withYieldAllowed(true);

		operationBuilder.withValue(ContactsContract.Groups.ACCOUNT_TYPE, mAccountType);
		operationBuilder.withValue(ContactsContract.Groups.ACCOUNT_NAME, mAccountName);
		// source must be non-null here; getBytes is called before any null check. The encoding
		// must match the decoding in Group.loadGroupFromCursor.
		operationBuilder.withValue(DATA_SOURCE, Base64.encodeToString(source.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
		operationBuilder.withValue(DATA_ETAG, etag);
		operationBuilder.withValue(Groups.GROUP_VISIBLE, 1);
		if (!TextUtils.isEmpty(uid))
		{
			operationBuilder.withValue(DATA_UID, uid);
		}
		if (!TextUtils.isEmpty(type))
		{
			operationBuilder.withValue(DATA_GROUP_TYPE, type);
			mGroupType = type;
		}

		// remember the position for later usage in case we insert display name etc.
		mOperations.addOperation(operationBuilder.build());
		// The index the insert gets in the queue; e.g. with 3 queued operations the insert lands
		// at index 3. Later updates, name changes and commitMembers refer to the new row through
		// it.
		mBackref = mOperations.operations.size() - 1;

		Logger.v(TAG, "create in db " + ((source == null) ? null : source.substring(source.lastIndexOf('/') + 1)));
	}

	/**
	 * Updates the specified group
	 * 
	 * @throws IOException
	 */
	public void update(String source, String etag, String type) throws IOException
	{
		ContentProviderOperation.Builder builder;

		if (source != null)
		{
			// update the source id if it has changed
			mSource = source;
		}

		if (mId != NO_ID)
		{
			// we have an id, so update by id
			builder = ContentProviderOperation
					.newUpdate(
							ContactsContract.Groups.CONTENT_URI.buildUpon().appendQueryParameter(Groups.ACCOUNT_NAME, mAccountName)
									.appendQueryParameter(Groups.ACCOUNT_TYPE, mAccountType).appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
									.appendEncodedPath(String.valueOf(mId)).build()).withYieldAllowed(true);
			String logSource = mSource == null ? null : mSource.substring(mSource.lastIndexOf('/') + 1);
			Logger.v(TAG, "update by id " + mId + " " + logSource);

			// remember the position for later usage in case we insert display name etc.
			mBackref = mOperations.operations.size();
		}
		else if (mBackref != -1)
		{
			// we have no id but we have a backreference, so update by backreference
			builder = ContentProviderOperation.newUpdate(mGroupsUri).withYieldAllowed(true);
			Logger.v(TAG, "update by backref");
			builder.withSelection(BaseColumns._ID + "=?", new String[] { "-1" });

			// TODO check if the backreference is still valid
			builder.withSelectionBackReference(0, mBackref);
		}
		else if (!TextUtils.isEmpty(mSource))
		{
			// we have neither id nor backref, so we do an update by source
			builder = ContentProviderOperation.newUpdate(mGroupsUri).withYieldAllowed(true);
			Logger.v(TAG, "update by source");
			builder.withSelection(DATA_SOURCE + "=?", new String[] { Base64.encodeToString(mSource.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP) });
		}
		else
		{
			// we have no id no backref and no source => can't update.
			throw new IOException("No group to update set!");
		}

		if (!TextUtils.isEmpty(mSource))
		{
			// update the source if it's set.
			builder.withValue(DATA_SOURCE, Base64.encodeToString(mSource.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
		}
		if (!TextUtils.isEmpty(etag))
		{
			builder.withValue(DATA_ETAG, etag);
		}
		if (!TextUtils.isEmpty(type))
		{
			builder.withValue(DATA_GROUP_TYPE, type);
		}
		// Clears the provider's dirty and deleted flags, so the row counts as synced afterwards,
		// even if it had been flagged deleted.
		builder.withValue(ContactsContract.Groups.DIRTY, 0);
		builder.withValue(ContactsContract.Groups.DELETED, 0);

		mOperations.addOperation(builder.build());
		// Assigned even when type is empty, so memberships queued after this call carry that
		// value, including null.
		mGroupType = type;

	}

	/**
	 * Deletes the associate group
	 * 
	 * @throws IOException
	 *             In case we have neither id nor backref set.
	 */
	public void delete() throws IOException
	{
		Logger.v(TAG, "" + mId);
		ContentProviderOperation.Builder builder;
		if (mId != NO_ID)
		{
			// delete by id if set
			builder = ContentProviderOperation
					.newDelete(
							ContactsContract.Groups.CONTENT_URI.buildUpon().appendEncodedPath(String.valueOf(mId))
									.appendQueryParameter(Groups.ACCOUNT_NAME, mAccountName).appendQueryParameter(Groups.ACCOUNT_TYPE, mAccountType)
									.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build()).withYieldAllowed(true);

		}
		else if (mBackref != -1)
		{
			// delete by backref if we have one
			builder = ContentProviderOperation.newDelete(mGroupsUri).withYieldAllowed(true);
			builder.withSelection(BaseColumns._ID + "=?", new String[] { "-1" });
			// TODO check if the backreference is still valid
			builder.withSelectionBackReference(0, mBackref);
		}
		else
		{
			// we have no id and no backreference => can't delete
			throw new IOException("No group to delete set!");
		}
		// Once the delete is queued, the id branch is no longer used; later calls go by mBackref
		// or source.
		mId = NO_ID;
		mOperations.addOperation(builder.build());
	}

	/**
	 * Adds the contact with the given UID as a member of this group.
	 * 
	 * @param contactGroupSourceId
	 *            the UID of the member contact
	 */
	public void addMember(String contactGroupSourceId)
	{
		// With a known row id the membership is queued at once. Otherwise it is kept in a set, so
		// a repeated UID is stored once, and written by commitMembers after the group's insert has
		// produced an id.
		if (mId != NO_ID)
		{
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(mUris.getUri("pending_memberships"));
			builder.withValue("group_id", mId);
			builder.withValue("contact_uid", contactGroupSourceId);
			builder.withValue("group_type", mGroupType);
			builder.withValue("account_name", mAccountName);
			builder.withValue("account_type", mAccountType);
			mMembershipBatchOps.addOperation(builder.build());
		}
		else
		{
			/*
			 * The group id is not yet known. We cache the members, so that we can add them after the group has been created
			 */
			if (mNewMembers == null)
			{
				mNewMembers = new HashSet<String>();
			}
			mNewMembers.add(contactGroupSourceId);
		}
	}

	/**
	 * Removes a group membership of a contact: deletes the membership data row (if given) and the pending membership.
	 * 
	 * @param id
	 *            the id of the membership entity or a negative value if there is none
	 * @param contactGroupSourceId
	 *            the UID of the member contact
	 * @param groupId
	 *            the id of the group
	 */
	public void removeMember(long id, String contactGroupSourceId, Long groupId)
	{
		ContentProviderOperation.Builder operationBuilder;

		// 0 is a valid row id; only negative values skip the data row delete.
		if (id >= 0)
		{
			operationBuilder = ContentProviderOperation.newDelete(getEntityUri(id));
			mOperations.addOperation(operationBuilder.build());
		}

		operationBuilder = ContentProviderOperation.newDelete(mUris.getUri("pending_memberships"));
		// groupId is unboxed by Long.toString and must not be null. Selecting by account as well
		// keeps other accounts' pending rows untouched.
		operationBuilder.withSelection("group_id=? and contact_uid=? and account_name=? and account_type=?", new String[] { Long.toString(groupId), contactGroupSourceId,
				mAccountName, mAccountType });
		mMembershipBatchOps.addOperation(operationBuilder.build());
	}

	/**
	 * Returns a URI to delete a group membership identified by it's _id.
	 * 
	 * @param id
	 *            the _id of the group membership
	 * @return the uri of the data row
	 */
	private final Uri getEntityUri(long id)
	{
		return ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter("account_name", mAccountName).appendQueryParameter("account_type", mAccountType)
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").appendEncodedPath(String.valueOf(id)).build();
	}

	/**
	 * Returns a URI to add a data row.
	 * 
	 * @return the uri of the data table
	 */
	private final Uri getEntityUri()
	{
		return ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter("account_name", mAccountName).appendQueryParameter("account_type", mAccountType)
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}

	/**
	 * Sets or updates the displayname of the group.
	 * 
	 * @param name
	 *            the new display name
	 */
	public void setDisplayName(String name) throws IOException
	{
		ContentProviderOperation.Builder builder;
		// Same lookup precedence as updateGroup: id, then backref, then source.
		if (mId != NO_ID)
		{
			// update or add name by id
			builder = ContentProviderOperation
					.newUpdate(
							ContactsContract.Groups.CONTENT_URI.buildUpon().appendQueryParameter(Groups.ACCOUNT_NAME, mAccountName)
									.appendQueryParameter(Groups.ACCOUNT_TYPE, mAccountType).appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
									.appendEncodedPath(String.valueOf(mId)).build()).withYieldAllowed(true);
			Logger.v(TAG, "update by id " + mId + " " + mSource);

			// remember the position for later usage in case we insert display name etc.
			mBackref = mOperations.operations.size();
		}
		else if (mBackref != -1)
		{
			// update name by backref
			builder = ContentProviderOperation.newUpdate(mGroupsUri).withYieldAllowed(true);
			Logger.v(TAG, "update by backref");
			builder.withSelection(BaseColumns._ID + "=?", new String[] { "-1" });

			// TODO check if the backreference is still valid
			builder.withSelectionBackReference(0, mBackref);
		}
		else if (!TextUtils.isEmpty(mSource))
		{
			// update or add name by source
			builder = ContentProviderOperation.newUpdate(mGroupsUri).withYieldAllowed(true);
			Logger.v(TAG, "update by source");
			builder.withSelection(DATA_SOURCE + "=?", new String[] { Base64.encodeToString(mSource.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP) });
		}
		else
		{
			// we have no id no backref and no source => can't update.
			throw new IOException("No contact to update set!");
		}

		builder.withValue(Groups.TITLE, name);

		mOperations.addOperation(builder.build());
	}

	public void commitMembers(BatchOperations ops)
	{
		if (mNewMembers == null || mNewMembers.size() == 0)
		{
			// no new members to commit
			return;
		}
		long groupRowId = mId;
		if (mId == NO_ID)
		{
			// Takes the id for the insert at mBackref from mOperations; this only works after that
			// batch has produced its results.
			groupRowId = mOperations.getResultId(mBackref);
		}
		// Without an id the pending rows would point at no group, so this fails instead of queuing
		// them.
		if (groupRowId == NO_ID)
		{
			throw new IllegalStateException("can't commit group members without group id");
		}
		for (String rawContactSourceId : mNewMembers)
		{
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(mUris.getUri("pending_memberships"));
			builder.withValue("group_id", groupRowId);
			builder.withValue("contact_uid", rawContactSourceId);
			builder.withValue("group_type", mGroupType);
			builder.withValue("account_name", mAccountName);
			builder.withValue("account_type", mAccountType);
			mMembershipBatchOps.addOperation(builder.build());
		}
	}
}
