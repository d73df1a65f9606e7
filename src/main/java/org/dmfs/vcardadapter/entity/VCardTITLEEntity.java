/*
 * Wraps one vCard TITLE property as a SyncTitle that holds only the title text. It is filled from
 * a parsed card entry by the first constructor, or from another SyncTitle by copyFrom, which marks
 * it modified. commit writes pending changes into a VCard by removing the old entry and adding a
 * new TITLE with no group. The title string also forms the source key, so isInSync reduces to
 * source matching.
 */
package org.dmfs.vcardadapter.entity;

import java.io.IOException;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncTitle;

/**
 * vCard TITLE entity
 * 
 */
public class VCardTITLEEntity extends VCardEntity implements SyncTitle
{
	private static final String TAG = "org.dmfs.vcardadapter.entity.VCardTITLEEntity";
	public final static String VCARD_PROPERTY = "TITLE";

	/**
	 * The source TITLE entry or null if none has been committed
	 */
	private TextEntity mSourceEntry = null;
	
	public VCardTITLEEntity(MimeDirEntity entry) throws Exception
	{
		super();
		
		// Loading any other property fails with an IOException.
		if (!VCARD_PROPERTY.equals(entry.getPropertyName()))
			throw new IOException("can not load contact");

		TextEntity nEntry = (TextEntity) entry;
		
		mTitle = nEntry.getData();
		mSourceEntry = (TextEntity) entry;
	}

	public VCardTITLEEntity(SyncEntity syncEntity) throws Exception
	{
		super(syncEntity);
	}

	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return syncEntity instanceof SyncTitle;
	}

	@Override
	public boolean commit(VCard card) throws Exception
	{
		if (!mModified && !mRemoved)
			return false;

		// Removal deletes the entry and resets the flags, so a repeated commit returns false.
		if (mRemoved)
		{
			card.removeEntity(mSourceEntry);
			mRemoved = false;
			mModified = false;
			mSourceEntry = null;
			return true;
		}

		if (mModified)
		{
			if (mSourceEntry != null)
			{
				card.removeEntity(mSourceEntry);
			}
			// A null title removes the old entry without adding a replacement.
			if (mTitle != null)
			{
				// TITLE is written with an empty group because no label is paired with it.
				mSourceEntry = (TextEntity) VCard.createEntity("", VCARD_PROPERTY, mTitle);
				card.addEntity(mSourceEntry);
			}
		}

		mModified = false;

		return true;
	}

	@Override
	public void copyFrom(SyncEntity object) throws Exception
	{
		this.mTitle = ((SyncTitle) object).getTitle();
		this.mModified = true;
	}

	@Override
	public String getSource()
	{
		return "org.dmfs.sync.entities.contacts.SyncTitle:" + mTitle;
	}

	@Override
	public boolean sourceEquals(SyncEntity object) throws Exception
	{
		return isCompatible(object) && getSource().equals(object.getSource());
	}

	@Override
	public boolean isInSync(SyncEntity with) throws Exception
	{
		// There is no type field, so equal source strings, meaning the same title, already show
		// that the entities agree.
		return sourceEquals(with);
	}

	/** cached title */
	private String mTitle;

	@Override
	public String getTitle()
	{
		return mTitle;
	}
}
