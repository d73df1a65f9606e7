/*
 * Maps the X-PHONETIC-FIRST-NAME property to PhoneticFirstNameData. Writes are gated by
 * SyncAdapter.syncPhoneticNames, and a pending change to an empty value is treated as a deletion
 * of the property. copyFrom stores the new value and marks it dirty, and writeTo applies the
 * change and clears both flags. The sync type is constant, so matching compares the name text.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.PhoneticFirstNameData;

/**
 * A {@link VCardEntity} representing a phonetic first name embedded in a vCard. This implementation uses the X-PHONETIC-FIRST-NAME property.
 * 
 */
public class PhoneticFirstNameEntity extends VCardEntity implements PhoneticFirstNameData
{
	private String phoneticFirstName;

	/**
	 * The property last read or written, kept so that writeTo can remove or replace it.
	 */
	private TextEntity phoneticFirstNameEntity = null;


	public PhoneticFirstNameEntity(SyncEntity phoneticName) throws IOException, org.dmfs.dav.exception.DavException,
		org.dmfs.dav.exception.DavAuthException, org.dmfs.sync.SyncException, org.dmfs.util.VCardException,
		org.dmfs.mimedir.exceptions.MimeDirParseException, org.dmfs.mimedir.exceptions.MimeDirException
	{
		super(phoneticName);
	}


	public PhoneticFirstNameEntity(MimeDirEntity phoneticFirstName) throws IOException, org.dmfs.util.VCardException,
		org.dmfs.mimedir.exceptions.MimeDirException
	{
		if ("X-PHONETIC-FIRST-NAME".equals(phoneticFirstName.getName()))
		{
			// The cast assumes that a property with this name is parsed as a TextEntity.
			this.phoneticFirstName = ((TextEntity) phoneticFirstName).getValue();
		}
		else
		{
			throw new IOException("can not load contact");
		}

		phoneticFirstNameEntity = (TextEntity) phoneticFirstName;

		Logger.v("org.dmfs.vcardadapter.entity.VCardPHONETICFIRSTNAMEEntity", "Create VCardEntity PHONETIC_FIRST_NAME from entry "
			+ this.phoneticFirstName);
	}


	@Override
	public final String getPhoneticFirstName()
	{
		return phoneticFirstName;
	}


	@Override
	public final void copyFrom(SyncEntity newPhoneticFirstName)
	{
		phoneticFirstName = ((PhoneticFirstNameData) newPhoneticFirstName).getPhoneticFirstName();
		dirty = true;
	}


	@Override
	public final boolean writeTo(VCard card) throws org.dmfs.mimedir.exceptions.MimeDirParseException
	{
		// When phonetic-name sync is off, the card stays unchanged and false is returned, even
		// with a pending change.
		if (SyncAdapter.syncPhoneticNames && (dirty || deleted))
		{
			// A null or empty name goes through the deletion path. For example, copyFrom with ""
			// removes the property instead of writing an empty one.
			if (deleted || TextUtils.isEmpty(phoneticFirstName))
			{
				card.removeEntity(phoneticFirstNameEntity);
				deleted = false;
				dirty = false;
				phoneticFirstNameEntity = null;
			}
			else
			{
				if (dirty)
				{
					if (phoneticFirstNameEntity != null)
					{
						/*
						 * remove the old property, the new one is added below
						 */
						card.removeEntity(phoneticFirstNameEntity);
					}

					if (phoneticFirstName != null)
					{
						// The value is non-empty here, because empty values were routed to the
						// removal branch above.
						phoneticFirstNameEntity = (TextEntity) VCard.createEntity("", "X-PHONETIC-FIRST-NAME", phoneticFirstName);
						card.addEntity(phoneticFirstNameEntity);
					}
				}

				// Clearing dirty stops a repeated write from adding a duplicate property.
				dirty = false;
			}
			return true;
		}

		return false;
	}


	@Override
	protected final boolean isCompatible(SyncEntity phoneticName)
	{
		return PhoneticFirstNameData.class.isInstance(phoneticName);
	}


	@Override
	public final boolean isSameKind(SyncEntity phoneticName)
	{
		// Kind matching uses the fixed type string, so every phonetic first name pairs with this
		// one.
		return PhoneticFirstNameData.class.isInstance(phoneticName)
			&& "org.dmfs.sync.entities.contacts.SyncPhoneticFirstName".equals(phoneticName.getSyncType());
	}


	@Override
	public final boolean isSameValue(SyncEntity phoneticName)
	{
		// TextUtils.equals is null-tolerant, so two missing names count as equal.
		return isSameKind(phoneticName)
			&& (TextUtils.equals(phoneticFirstName, ((PhoneticFirstNameData) phoneticName).getPhoneticFirstName()));
	}


	@Override
	public final String getSyncType()
	{
		return "org.dmfs.sync.entities.contacts.SyncPhoneticFirstName";
	}
}
