package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.contacts.ContactsProviderHelper;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncCategories;

/**
 * Represents a Group Membership for a contact. A Contact can be member of more than one group.
 * 
 */
public class GroupMembershipEntity extends DataEntity implements SyncCategories
{
	private final static String TAG = "org.dmfs.contacts.entity.GroupMembershipEntity";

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
	 * Load a {@link GroupMembershipEntity} from the current row of the given cursor.
	 * 
	 * @throws Exception
	 */
	public GroupMembershipEntity(Cursor cursor) throws Exception
	{
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load group");
		}
		id = cursor.getLong(cursor.getColumnIndex(Data._ID));

		// Only category memberships load. A null name means the group is not of that type.
		mGroupName = ContactsProviderHelper.getGroupName(cursor.getLong(cursor.getColumnIndex(GroupMembership.GROUP_ROW_ID)), GROUP_TYPE_CATEGORY);
		if (mGroupName == null)
		{
			String groupType = cursor.getString(cursor.getColumnIndex(GROUP_TYPE));
			throw new IOException("not a category: " + groupType);
		}
	}


	/**
	 * Create a new {@link GroupMembershipEntity} from the given entity.
	 * 
	 * @throws Exception
	 */
	public GroupMembershipEntity(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	protected boolean accepts(SyncEntity entity)
	{
		return (entity instanceof SyncCategories);
	}


	/**
	 * A removed row is deleted. Otherwise a row with an unassigned id is inserted and any other is
	 * updated. Returns whether an operation was queued, and clears the flags when it was.
	 */
	@Override
	public boolean writeTo(ContactEditor editor) throws IOException
	{
		boolean changed = false;
		if (modified || deleted)
		{
			if (deleted)
			{
				editor.deleteDataRow(id);
				changed = true;
				deleted = false;
				modified = false;
			}
			else
			{
				Builder builder;
				if (id == UNASSIGNED_ID)
				{
					builder = editor.newDataInsert();
				}
				else if (id == UNKNOWN_ID)
				{
					throw new IOException("can not update new entry");
				}
				else
				{
					builder = editor.newDataUpdate(id);
				}
				builder.withValue(Data.MIMETYPE, MIMETYPE);
				// The group row id is looked up from the name at commit time, so the stored name
				// alone decides the membership.
				builder.withValue(GroupMembership.GROUP_ROW_ID, ContactsProviderHelper.getInstance().getGroupRowId(mGroupName, GROUP_TYPE_CATEGORY));
				// Marks the row as a category so that the cursor constructor will load it again.
				builder.withValue(GROUP_TYPE, GROUP_TYPE_CATEGORY);
				editor.registerBuilder(builder);
				changed = true;
				modified = false;
			}
		}
		return changed;
	}


	@Override
	public void copyFrom(SyncEntity entity)
	{
		mGroupName = ((SyncCategories) entity).getCategory();
		modified = true;
	}


	@Override
	public String getSyncType()
	{
		// Upper-casing makes names that differ only in case the same source, e.g. "Work" and
		// "WORK". The group name must not be null here.
		return "org.dmfs.sync.entities.contacts.SyncGroup:" + mGroupName.toUpperCase();
	}


	@Override
	public boolean isSameKind(SyncEntity entity)
	{
		return accepts(entity) && getSyncType().equals(entity.getSyncType());
	}


	@Override
	public boolean isSameValue(SyncEntity entity)
	{
		// The name is already part of the source, so there is nothing else to compare.
		return isSameKind(entity);
	}


	@Override
	public String getCategory()
	{
		return mGroupName;
	}

}
