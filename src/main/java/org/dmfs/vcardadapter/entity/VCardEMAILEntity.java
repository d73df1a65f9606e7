/*
 * Represents one vCard EMAIL property, with an optional X-ABLABEL item label, for syncing. The
 * constructor that takes a parsed property reads the address and the type. setLabel links a label
 * entity and may set a custom type. copyFrom copies the address, type and custom type and marks
 * the entity changed. commit replaces the property and creates, updates or removes the label in
 * the same group. getSource identifies the entity by its address, and isInSync also compares the
 * type and custom type.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.UnknownEncodingException;
import org.dmfs.mimedir.vcard.EMAIL;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncEmail;
import org.dmfs.utils.InvalidEncodingException;

public class VCardEMAILEntity extends VCardEntity implements SyncEmail
{
	private static final String TAG = "org.dmfs.vcardadapter.entity.VCardEMAILEntity";
	public static final String VCARD_PROPERTY = "EMAIL";
	private TextEntity mSourceEntry = null;
	/**
	 * The label entity linked by setLabel or created in commit; its group ties it to the email
	 * property.
	 */
	private TextEntity mCustomLabel = null;
	private String mEmail;
	private String mCustomType;
	/**
	 * Type code; 0 marks a custom type described by mCustomType.
	 */
	private int mType;


	public VCardEMAILEntity(MimeDirEntity entry) throws Exception
	{
		if (!VCARD_PROPERTY.equals(entry.getPropertyName()))
		{
			throw new IOException("can not load contact");
		}

		TextEntity nEntry = (TextEntity) entry;

		mEmail = nEntry.getData();
		mType = nEntry.getType();
		mSourceEntry = (TextEntity) entry;

	}


	public VCardEMAILEntity(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	public void setLabel(TextEntity label) throws UnknownEncodingException, InvalidEncodingException
	{
		String customLabel = label.getData();
		// An unknown label maps to 0, and only then is the custom text extracted from it.
		mType = EMAIL.mapLabelToType(customLabel);
		if (mType == 0)
		{
			mCustomType = EMAIL.getCustomLabel(customLabel);
			Logger.v(TAG, "get custom type from label " + mCustomType);
		}
		mCustomLabel = label;
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return SyncEmail.class.isInstance(entity);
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
			// Both the property and its label are removed so that no orphan label stays in the
			// vcard.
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

		if (mModified)
		{
			// mModified == true
			if (mSourceEntry != null)
			{
				vcard.removeEntity(mSourceEntry);
			}
			// A null address removes the old property without adding a new one, and any linked
			// label is left as it is.
			if (mEmail != null)
			{
				String customLabel = EMAIL.getLabelFromType(mType, mCustomType);
				// get the group of the old entry/label
				String itemgroup = "";
				// The old label's group is reused so that the new property stays paired with it.
				if (mCustomLabel != null && customLabel != null)
				{
					itemgroup = mCustomLabel.getGroupName();
				}
				// create a group for Entry and/or Label, if there is no old group
				if (mCustomLabel == null)
				{
					if (customLabel != null)
					{
						itemgroup = "itememail" + mEmail.replaceAll("[^a-zA-Z0-9]+", "");
					}
				}

				mSourceEntry = (TextEntity) VCard.createEntity(itemgroup, VCARD_PROPERTY, mEmail);
				mSourceEntry.setType(mType);
				vcard.addEntity(mSourceEntry);

				// set label
				if (customLabel != null)
				{
					Logger.v(TAG, "Committing label " + customLabel);
					if (mCustomLabel != null)
					{
						// The existing label is already in the vcard, so only its text is updated.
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
					// The type needs no label any more, so the old one is removed and unlinked.
					vcard.removeEntity(mCustomLabel);
					mCustomLabel = null;
				}

			}
		}
		// Clearing the flag makes a repeated commit return false.
		mModified = false;
		return true;
	}


	@Override
	public void copyFrom(SyncEntity source) throws Exception
	{

		mEmail = ((SyncEmail) source).getEmail();
		mType = ((SyncEmail) source).getType();
		mCustomType = ((SyncEmail) source).getCustomType();
		// The entity is marked changed even when nothing differs.
		mModified = true;
	}


	@Override
	public String getSource()
	{
		// The key is the address alone and is case-sensitive, so a change of type alone still
		// matches in sourceEquals and is detected by isInSync.
		return "org.dmfs.sync.entities.contacts.SyncEmail:" + mEmail;
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		return sourceEquals(entity) && mType == ((SyncEmail) entity).getType()
				&& TextUtils.equals(mCustomType, ((SyncEmail) entity).getCustomType());
	}


	@Override
	public String getEmail()
	{
		return mEmail;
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
