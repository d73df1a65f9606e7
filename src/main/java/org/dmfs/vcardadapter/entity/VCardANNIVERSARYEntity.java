/*
 * Represents the X-ANNIVERSARY date property of a vCard for syncing. The constructor parses the
 * date from a property, and copyFrom takes it from another anniversary entity. commit replaces the
 * stored property with one built from the current date. getSource returns a constant, so any two
 * anniversary entities match by source, and only isInSync compares the dates.
 */
package org.dmfs.vcardadapter.entity;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.DateEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncAnniversary;

public class VCardANNIVERSARYEntity extends VCardEntity implements SyncAnniversary
{
	private static final String TAG = "org.dmfs.vcardadapter.entity.VCardANNIVERSARYEntity";
	public static final String VCARD_PROPERTY = "X-ANNIVERSARY";
	private DateEntity mSourceEntry = null;
	private Date mAnniversary;


	public VCardANNIVERSARYEntity(MimeDirEntity entry) throws Exception
	{
		if (!VCARD_PROPERTY.equals(entry.getPropertyName()))
		{
			throw new IOException("can not load contact");
		}
		DateEntity nEntry = (DateEntity) entry;

		try
		{
			mAnniversary = nEntry.getData();
		}
		catch (ParseException e)
		{
			// An unparseable date falls back to the epoch, so the entity still loads and isInSync
			// compares against that value.
			mAnniversary = new Date(0);
		}

		mSourceEntry = (DateEntity) entry;
		Logger.v(TAG, "Create VCardentity ANNIVERSARY from entry " + mAnniversary.toString());
	}


	public VCardANNIVERSARYEntity(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return SyncAnniversary.class.isInstance(entity);
	}


	@Override
	public boolean commit(VCard vcard) throws Exception
	{

		// check if the contact changed
		if (!mModified && !mRemoved)
		{
			return false;
		}

		// Removal deletes only the stored property; no label belongs to this type.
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
			// An empty group is used because no label entity is ever attached.
			mSourceEntry = (DateEntity) VCard.createEntity("", VCARD_PROPERTY, mAnniversary);
			vcard.addEntity(mSourceEntry);
		}
		mModified = false;
		return true;
	}


	@Override
	public void copyFrom(SyncEntity source) throws Exception
	{
		Date anniversary = ((SyncAnniversary) source).getAnniversary();
		// A null source date leaves both the value and the modified flag unchanged, so the source
		// cannot clear an anniversary through this method.
		if (anniversary != null)
		{
			mAnniversary = anniversary;
			mModified = true;
		}
	}


	@Override
	public String getSource()
	{
		// The constant key allows only one anniversary per contact to be matched.
		return "org.dmfs.sync.entities.contacts.SyncAnniversary";
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// The null check makes an entity without a date never in sync, and it prevents equals from
		// being called on null.
		return sourceEquals(entity) && mAnniversary != null
				&& mAnniversary.equals(((SyncAnniversary) entity).getAnniversary());
	}


	@Override
	public Date getAnniversary()
	{
		return mAnniversary;
	}
}
