/*
 * Represents one contact's membership in a group. It is loaded from a data row or a
 * pending-membership row, or built from a MemberData sync entity. Changes are tracked in mModified
 * and mRemoved, and writeTo turns them into GroupEditor calls: removeMember for deleted entries
 * and addMember for unassigned ones. Matching against sync entities goes by kind alone.
 * getSyncType embeds the contact uid, so entries with the same uid match.
 */
package org.dmfs.contacts.entity;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;

import java.io.IOException;

import org.dmfs.contacts.GroupEditor;
import org.dmfs.logging.Logger;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.MemberData;

/**
 * The membership of a contact in a group
 */
public class GroupMember implements MemberData {
    private final static String TAG = "org.dmfs.contacts.entity.ContactGroup";

    public static final String MIMETYPE = "vnd.android.cursor.item/group_membership";
    public static final String CONTACT_UID = "data_sync4";

	private static final int FEATURES = 0;

	protected static final long UNASSIGNED_ID = -1l;

	private Long mGroupId;
	private String mContactUid;

	protected long mRowId = -1l;

	protected int mStatus = SyncEntity.STATUS_UNKNOWN;

	protected boolean mModified = false;

	protected boolean mRemoved = false;


	/**
	 * Picks a layout from the available columns. A cursor with a MIMETYPE column is read as a data
	 * row, and one with group_id and contact_uid columns as a pending membership. Anything else
	 * fails with IOException. A data row of another MIME type returns early, leaving mRowId at -1
	 * and mGroupId and mContactUid null.
	 */
	public GroupMember(Cursor cursor, String groupTypeV) throws Exception
	{
        if (cursor.getColumnIndex(Data.MIMETYPE) >= 0) {
            if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE)))) 
            {
                return;
            }
            mRowId = cursor.getLong(cursor.getColumnIndex(Data._ID));
            mGroupId = cursor.getLong(cursor.getColumnIndex(GroupMembership.RAW_CONTACT_ID));
            mContactUid = cursor.getString(cursor.getColumnIndex(CONTACT_UID));

            String groupType = cursor.getString(cursor.getColumnIndex("data_sync3"));
            if (groupType != null && (!groupType.equals(groupTypeV))) {
            	groupType = groupTypeV;
            	Logger.w(TAG, "wrong group type: "+groupType);
            }
        } else if ((cursor.getColumnIndex("group_id") >= 0) && (cursor.getColumnIndex("contact_uid") >= 0)) { // load pending memberships
            // A pending membership has no row yet, so it gets UNASSIGNED_ID. writeTo calls
            // addMember for such an entry once it is marked modified.
            mRowId = UNASSIGNED_ID;
            mGroupId = cursor.getLong(cursor.getColumnIndex("group_id"));
            mContactUid = cursor.getString(cursor.getColumnIndex("contact_uid"));
            Logger.v(TAG, "loading pending membership for "+mContactUid);
        } else {
            throw new IOException("can not load group");
		}
	}

	public GroupMember(SyncEntity syncMember, String groupType) throws IOException
	{
		// Non-MemberData entities are rejected with IOException. The new member is unassigned with
		// status 6, and copyFrom marks it modified, so the next commit adds it.
		if (isCompatible(syncMember))
		{
			mRowId = UNASSIGNED_ID;
			mStatus = SyncEntity.STATUS_SYNCHRONIZED;
			copyFrom(syncMember);
		}
		else
		{
            throw new IOException("incompatible syncClass");
		}
	}

	protected boolean isCompatible(SyncEntity syncMember)
	{
		return syncMember instanceof MemberData;
	}

	/**
	 * Returns false with no editor call when neither flag is set. Removal takes precedence:
	 * markDeleted sets both flags, but only removeMember runs. A modified member with a real row
	 * id makes no editor call, yet it still returns true and clears mModified.
	 */
	public boolean writeTo(GroupEditor builder)
	{
		if (!mModified && !mRemoved)
		{
			return false;
		}
		
		if (mRemoved)
		{
			builder.removeMember(mRowId, mContactUid, mGroupId);
			mRemoved = false;
			mModified = false;
			return true;
		}
		else
		{
			if (mRowId == UNASSIGNED_ID) builder.addMember(mContactUid);
		}
		mModified = false;
		return true;
	}

	@Override
	public void copyFrom(SyncEntity entity)
	{
		// copy values from a sync entity, e.g. a card
		mContactUid = ((MemberData) entity).getUid();
		mModified = true;
	}

	/**
	 * Sets mModified as well, so isChanged reports true for a deleted member.
	 */
	public void markDeleted()
	{
		mRemoved = true;
		mModified = true;
	}

	@Override
	public String getUid()
	{
		return mContactUid;
	}

	@Override
	public int getStatus()
	{
		return mStatus;
	}

	public boolean isChanged() {
		return mModified;
	}

	/**
	 * FEATURES is 0, so only a request for 0 reports clear; any other value returns false.
	 */
	@Override
	public boolean isFlagClear(int requestedFeatures)
	{
		return (FEATURES == requestedFeatures);
	}


	@Override
	public boolean isClean()
	{
		return !mModified && !mRemoved;
	}

	@Override
	public String getAlternateId()
	{
		return null;
	}

	@Override
	public String getGroupKey()
	{
		return null;
	}

	/**
	 * Appends the uid directly, so isSameKind matches only entries for the same contact. A null
	 * uid yields the literal suffix "null".
	 */
	@Override
	public String getSyncType()
	{
		return "org.dmfs.sync.entities.contacts.SyncMember" + mContactUid;
	}

	@Override
	public boolean isSameKind(SyncEntity syncEntity)
	{
		return isCompatible(syncEntity) && getSyncType().equals(syncEntity.getSyncType());
	}

	/**
	 * A membership carries no value beyond the uid already compared in isSameKind.
	 */
	@Override
	public boolean isSameValue(SyncEntity syncEntity)
	{
		return isSameKind(syncEntity);
	}

}
