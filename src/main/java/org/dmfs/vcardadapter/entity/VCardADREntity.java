/*
 * Represents one vCard ADR property as a postal address that can be synced. The constructor that
 * takes a parsed property reads the seven address components by position, along with the type. The
 * constructor that takes a sync entity hands it to the base class, and copyFrom overwrites every
 * field and marks the entity changed. commit then writes the change into a VCard: it removes the
 * old ADR property and adds a new one, plus an X-ABLABEL entity in the same group when the type
 * needs a label. setLabel links an existing label so that commit can update or remove it.
 * getSource identifies the address for sourceEquals, and isInSync also compares the type.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.UnknownEncodingException;
import org.dmfs.mimedir.vcard.ADR;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPostal;
import org.dmfs.utils.InvalidEncodingException;
import org.dmfs.utils.StringUtils;

public class VCardADREntity extends VCardEntity implements SyncPostal
{
	private static final String TAG = "org.dmfs.vcardadapter.entity.VCardADREntity";
	public static final String VCARD_PROPERTY = "ADR";
	/**
	 * The ADR property this entity was read from or last committed; it is null until commit
	 * creates one for an entity built from a sync entity.
	 */
	private StructuredTextEntity mSourceEntry = null;
	/**
	 * The X-ABLABEL entity linked by setLabel or created in commit; it carries the group name that
	 * the address shares.
	 */
	private TextEntity mCustomLabel = null;
	private String mPoBox;
	private String mExtAddr;
	private String mStreet;
	private String mCity;
	private String mRegion;
	private String mZip;
	private String mCountry;
	private String mCustomType;
	/**
	 * Type code; 0 means a custom type whose text is in mCustomType.
	 */
	private int mType;


	public VCardADREntity(MimeDirEntity entry) throws Exception
	{

		// The name is checked before the cast, so any property other than ADR fails with
		// IOException instead of being read.
		if (!VCARD_PROPERTY.equals(entry.getPropertyName()))
		{
			throw new IOException("can not load contact");
		}

		StructuredTextEntity nEntry = (StructuredTextEntity) entry;
		// Components are read by position 0 to 6 in vCard ADR order: PO box, extended address,
		// street, city, region, postal code, country.
		mPoBox = nEntry.getData(0);
		mExtAddr = nEntry.getData(1);
		mStreet = nEntry.getData(2);
		mCity = nEntry.getData(3);
		mRegion = nEntry.getData(4);
		mZip = nEntry.getData(5);
		mCountry = nEntry.getData(6);

		mType = nEntry.getType();
		mSourceEntry = (StructuredTextEntity) entry;

	}


	public VCardADREntity(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return SyncPostal.class.isInstance(entity);
	}


	@Override
	public void setLabel(TextEntity label) throws UnknownEncodingException, InvalidEncodingException
	{
		String customLabel = label.getData();
		// A label that maps to no known type gives 0, and only then is the custom text extracted;
		// a known label replaces the type read from the property and leaves mCustomType untouched.
		mType = ADR.mapLabelToType(customLabel);
		if (mType == 0)
		{
			mCustomType = ADR.getCustomLabel(customLabel);
			Logger.v(TAG, "get custom type from label " + mCustomType);
		}
		// Keeping the label entity lets commit reuse its group and later update or remove it.
		mCustomLabel = label;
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
			if (mCustomLabel != null)
			{
				vcard.removeEntity(mCustomLabel);
			}
			mRemoved = false;
			mModified = false;
			mSourceEntry = null;
			return true;
		}

		// A change is applied by replacing the old property with a fresh one rather than editing
		// it in place.
		if (mModified)
		{

			// mModified == true
			if (mSourceEntry != null)
			{
				vcard.removeEntity(mSourceEntry);
			}
			// A null result means the type needs no X-ABLABEL, which decides whether the label
			// below is kept, created or dropped.
			String customLabel = ADR.getLabelFromType(mType, mCustomType);
			// get the group of the old entry/label
			String itemgroup = "";
			// Reusing the existing label's group keeps the new address and its label linked by the
			// same group.
			if (mCustomLabel != null && customLabel != null)
			{
				itemgroup = mCustomLabel.getGroupName();
			}
			// create a group for Entry and/or Label, if there is no old group
			if (mCustomLabel == null)
			{
				if (customLabel != null)
				{
					// The group name is built from the address text with non-alphanumerics
					// stripped, e.g. street "12 Main St." and city "Oslo" with the other parts
					// empty give "itemadr12MainStOslo"; country is not included, and a null part
					// adds the text "null".
					itemgroup = "itemadr"
							+ (mPoBox + mExtAddr + mStreet + mCity + mRegion + mZip).replaceAll("[^a-zA-Z0-9]+", "");
				}
			}

			// The group is "" when no label is needed.
			mSourceEntry = (StructuredTextEntity) VCard.createEntity(itemgroup, VCARD_PROPERTY, new String[] { mPoBox,
					mExtAddr, mStreet, mCity, mRegion, mZip, mCountry });
			mSourceEntry.setType(mType);
			vcard.addEntity(mSourceEntry);

			// set label
			if (customLabel != null)
			{
				Logger.v(TAG, "Committing label " + customLabel);
				if (mCustomLabel != null)
				{
					// An existing label is already in the vcard, so only its text is changed.
					mCustomLabel.setData(customLabel);
				}
				else
				{
					mCustomLabel = (TextEntity) VCard.createEntity(itemgroup, "X-ABLABEL", customLabel);
					vcard.addEntity(mCustomLabel);
				}
			}
			else if (mCustomLabel != null)
			{
				// The type no longer needs a label, so the stale one is dropped from the vcard.
				vcard.removeEntity(mCustomLabel);
				mCustomLabel = null;
			}

		}
		// Clearing the flag makes the next commit return false until another change is made.
		mModified = false;
		return true;
	}


	@Override
	public void copyFrom(SyncEntity source) throws Exception
	{

		// The casts throw ClassCastException for a source that isCompatible would reject.
		mPoBox = ((SyncPostal) source).getPoBox();
		mExtAddr = ((SyncPostal) source).getExtAddr();
		mStreet = ((SyncPostal) source).getStreet();
		mCity = ((SyncPostal) source).getCity();
		mRegion = ((SyncPostal) source).getRegion();
		mZip = ((SyncPostal) source).getZipCode();
		mCountry = ((SyncPostal) source).getCountry();
		mType = ((SyncPostal) source).getType();
		mCustomType = ((SyncPostal) source).getCustomType();
		// The entity is marked changed even when the copied values equal the current ones.
		mModified = true;

	}


	@Override
	public String getSource() throws Exception
	{
		// The key leaves out type, so addresses that differ only in type still match in
		// sourceEquals, and isInSync catches the type difference.
		return StringUtils.joinWithDelimiter(":", "org.dmfs.sync.entities.contacts.SyncPostal", mPoBox, mExtAddr,
				mStreet, mCity, mRegion, mZip, mCountry);
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		// isCompatible runs first, so getSource is only called on compatible entities.
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// check just the type, because labels doesn't matter and information are already compared with getSource()
		return sourceEquals(entity) && mType == ((SyncPostal) entity).getType()
				&& TextUtils.equals(mCustomType, ((SyncPostal) entity).getCustomType());
	}


	@Override
	public String getPoBox()
	{
		return mPoBox;
	}


	@Override
	public String getExtAddr()
	{
		return mExtAddr;
	}


	@Override
	public String getStreet()
	{
		return mStreet;
	}


	@Override
	public String getCity()
	{
		return mCity;
	}


	@Override
	public String getRegion()
	{
		return mRegion;
	}


	@Override
	public String getZipCode()
	{
		return mZip;
	}


	@Override
	public String getCountry()
	{
		return mCountry;
	}


	@Override
	public int getType()
	{
		return mType;
	}


	@Override
	public String getCustomType()
	{
		return mCustomType;
	}

}
