/*
 * Maps a vCard CATEGORIES property to a single sync group name. Only the first listed category is
 * read, and commit writes the name back as a new CATEGORIES property. getSource upper-cases the
 * name, so matching between entities ignores case, and isInSync adds no other check.
 */
package org.dmfs.vcardadapter.entity;

import java.io.IOException;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.TextListEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncGroup;

public class VCardCATEGORIESEntity extends VCardEntity implements SyncGroup
{
	private static final String TAG = "org.dmfs.vcardadapter.entity.VCardCategoriesEntity";
	public static final String VCARD_PROPERTY = "CATEGORIES";
	private TextListEntity mSourceEntry = null;
	private String mGroupName;


	public VCardCATEGORIESEntity(MimeDirEntity entry) throws Exception
	{
		if (!VCARD_PROPERTY.equals(entry.getPropertyName()))
		{
			throw new IOException("can not load contact");
		}

		TextListEntity nEntry = (TextListEntity) entry;

		// Only the first comma-separated category is kept, e.g. "Friends,Work" gives "Friends".
		mGroupName = nEntry.getData(",")[0];
		mSourceEntry = (TextListEntity) entry;

	}


	public VCardCATEGORIESEntity(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof SyncGroup;
	}


	@Override
	public boolean commit(VCard vcard) throws Exception
	{
		// check if the contact changed
		if (!mModified && !mRemoved)
		{
			return false;
		}

		if (mRemoved)
		{
			vcard.removeEntity(mSourceEntry);
			mRemoved = false;
			mModified = false;
			mSourceEntry = null;
			return true;
		}

		if (mModified)
		{
			// mModified == true
			if (mSourceEntry != null)
			{
				vcard.removeEntity(mSourceEntry);
			}
			// With a null name the old property is removed and nothing is added, yet commit still
			// returns true.
			if (mGroupName != null)
			{
				mSourceEntry = (TextListEntity) VCard.createEntity("", VCARD_PROPERTY, mGroupName);
				vcard.addEntity(mSourceEntry);
			}
		}
		mModified = false;
		return true;
	}


	@Override
	public void copyFrom(SyncEntity source) throws Exception
	{

		mGroupName = ((SyncGroup) source).getGroupName();
		mModified = true;
	}


	@Override
	public String getSource()
	{
		// Upper-casing makes "friends" and "Friends" give the same key; a null name gives the
		// suffix "null".
		return "org.dmfs.sync.entities.contacts.SyncGroup:" + (mGroupName == null ? null : mGroupName.toUpperCase());
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// The group name is the only data, so matching by source is enough to be in sync.
		return sourceEquals(entity);
	}


	@Override
	public String getGroupName()
	{
		return mGroupName;
	}
}
