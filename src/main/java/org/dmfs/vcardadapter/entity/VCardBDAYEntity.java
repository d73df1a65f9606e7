/*
 * Represents the BDAY date property of a vCard for syncing, in the same way as the anniversary
 * entity. The constructor parses the property's date, copyFrom takes a non-null birthday from
 * another entity, and commit replaces the stored property with a new one. The source key is
 * constant, so birthdays match each other by source, and isInSync compares the actual dates.
 */
package org.dmfs.vcardadapter.entity;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.DateEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncBirthday;

public class VCardBDAYEntity extends VCardEntity implements SyncBirthday
{
	private static final String TAG = "org.dmfs.vcardadapter.entity.VCardBDAYEntity";
	public static final String VCARD_PROPERTY = "BDAY";
	private DateEntity mSourceEntry = null;
	private Date mBirthday;


	public VCardBDAYEntity(MimeDirEntity entry) throws Exception
	{

		if (!VCARD_PROPERTY.equals(entry.getPropertyName()))
		{
			throw new IOException("can not load contact");
		}
		DateEntity nEntry = (DateEntity) entry;

		try
		{
			mBirthday = nEntry.getData();
		}
		catch (ParseException e)
		{
			// A date that fails to parse becomes the epoch instead of stopping the load.
			mBirthday = new Date(0);
		}

		mSourceEntry = (DateEntity) entry;
	}


	public VCardBDAYEntity(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return SyncBirthday.class.isInstance(entity);
	}


	@Override
	public boolean commit(VCard vcard) throws Exception
	{

		// check if the contact changed
		if (!mModified && !mRemoved)
		{
			return false;
		}

		// Removal takes precedence over any pending change.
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
			// The empty group name means the property is written without an item group.
			mSourceEntry = (DateEntity) VCard.createEntity("", VCARD_PROPERTY, mBirthday);
			vcard.addEntity(mSourceEntry);
		}
		mModified = false;
		return true;
	}


	@Override
	public void copyFrom(SyncEntity source) throws Exception
	{
		Date birthday = ((SyncBirthday) source).getBirthday();
		// A missing birthday in the source is ignored: the current value stays and no commit is
		// triggered.
		if (birthday != null)
		{
			mBirthday = birthday;
			mModified = true;
		}

	}


	@Override
	public String getSource()
	{
		// One fixed key means any two birthday entities count as the same source.
		return "org.dmfs.sync.entities.contacts.SyncBirthday";
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// A null birthday is never in sync, whatever the other entity holds.
		return sourceEquals(entity) && mBirthday != null && mBirthday.equals(((SyncBirthday) entity).getBirthday());
	}


	@Override
	public Date getBirthday()
	{
		return mBirthday;
	}
}
