package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.contacts.GroupManager;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncGroup;

/**
 * Represents a Group Membership for a contact. A Contact can be member of more than one group.
 * 
 */
public class ContactGroup extends ContactEntity implements SyncGroup
{
	private final static String TAG = "org.dmfs.contacts.entity.ContactGroup";

	public final static String MIMETYPE = CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE;

	/**
	 * Column that contains the type of the group (one of {@link #GROUP_TYPE_APPLE}, {@link #GROUP_TYPE_VLIST} or {@link #GROUP_TYPE_VCARD4})
	 */
	public final static String GROUP_TYPE = Data.SYNC3;
	public final static String GROUP_TYPE_CATEGORY = "categories";
	public final static String GROUP_TYPE_APPLE = "apple";
	public final static String GROUP_TYPE_VCARD4 = "vcard4";
	public final static String GROUP_TYPE_VLIST = "vlist";

	/**
	 * Column that can be used to store the UID of a contact.
	 */
	public final static String CONTACT_UID = Data.SYNC4;

	private String mGroupName;


	/**
	 * Load a {@link ContactGroup} from the current row of the given cursor.
	 * 
	 * @throws Exception
	 */
	public ContactGroup(Cursor cursor) throws Exception
	{
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load group");
		}
		mRowId = cursor.getLong(cursor.getColumnIndex(Data._ID));

		// Only category memberships load. A null name means the group is not of that type.
		mGroupName = GroupManager.getGroupName(cursor.getLong(cursor.getColumnIndex(GroupMembership.GROUP_ROW_ID)), GROUP_TYPE_CATEGORY);
		if (mGroupName == null)
		{
			String groupType = cursor.getString(cursor.getColumnIndex(GROUP_TYPE));
			throw new IOException("not a category: " + groupType);
		}
	}


	/**
	 * Create a new {@link ContactGroup} from the given entity.
	 * 
	 * @throws Exception
	 */
	public ContactGroup(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return (entity instanceof SyncGroup);
	}


	/**
	 * A removed row is deleted. Otherwise a row with an unassigned id is inserted and any other is
	 * updated. Returns whether an operation was queued, and clears the flags when it was.
	 */
	@Override
	public boolean commit(ContactEditor editor) throws Exception
	{
		boolean changed = false;
		if (mModified || mRemoved)
		{
			if (mRemoved)
			{
				editor.deleteEntity(mRowId);
				changed = true;
				mRemoved = false;
				mModified = false;
			}
			else
			{
				Builder builder;
				if (mRowId == UNASSIGNED_ID)
				{
					builder = editor.getEntityBuilder();
				}
				else if (mRowId == UNKNOWN_ID)
				{
					throw new IOException("can not update new entry");
				}
				else
				{
					builder = editor.getEntityBuilder(mRowId);
				}
				builder.withValue(Data.MIMETYPE, MIMETYPE);
				// The group row id is looked up from the name at commit time, so the stored name
				// alone decides the membership.
				builder.withValue(GroupMembership.GROUP_ROW_ID, GroupManager.getInstance().getGroupRowId(mGroupName, GROUP_TYPE_CATEGORY));
				// Marks the row as a category so that the cursor constructor will load it again.
				builder.withValue(GROUP_TYPE, GROUP_TYPE_CATEGORY);
				editor.addEntityBuilder(builder);
				changed = true;
				mModified = false;
			}
		}
		return changed;
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		mGroupName = ((SyncGroup) entity).getGroupName();
		mModified = true;
	}


	@Override
	public String getSource()
	{
		// Upper-casing makes names that differ only in case the same source, e.g. "Work" and
		// "WORK". The group name must not be null here.
		return "org.dmfs.sync.entities.contacts.SyncGroup:" + mGroupName.toUpperCase();
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// The name is already part of the source, so there is nothing else to compare.
		return sourceEquals(entity);
	}


	@Override
	public String getGroupName()
	{
		return mGroupName;
	}

}
