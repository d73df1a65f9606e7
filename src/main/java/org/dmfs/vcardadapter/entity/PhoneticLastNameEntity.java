/*
 * Maps the X-PHONETIC-LAST-NAME property to PhoneticLastNameData. Writes happen only while
 * SyncAdapter.syncPhoneticNames is set, and a change to a null or empty value removes the
 * property. copyFrom records the new value and marks it dirty, and writeTo applies the change and
 * clears both flags. The sync type is fixed, so matching depends on comparing the name text.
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
import org.dmfs.sync.entities.contacts.PhoneticLastNameData;

/**
 * A {@link VCardEntity} representing a phonetic last name embedded in a vCard. This implementation uses the X-PHONETIC-LAST-NAME property.
 * 
 */
public class PhoneticLastNameEntity extends VCardEntity implements PhoneticLastNameData
{
	private String phoneticLastName;

	/**
	 * The property last read or written; writeTo removes it before it adds a new one.
	 */
	private TextEntity phoneticLastNameEntity = null;


	public PhoneticLastNameEntity(SyncEntity phoneticName) throws IOException, org.dmfs.dav.exception.DavException,
		org.dmfs.dav.exception.DavAuthException, org.dmfs.sync.SyncException, org.dmfs.util.VCardException,
		org.dmfs.mimedir.exceptions.MimeDirParseException, org.dmfs.mimedir.exceptions.MimeDirException
	{
		super(phoneticName);
	}


	public PhoneticLastNameEntity(MimeDirEntity phoneticLastName) throws IOException, org.dmfs.util.VCardException,
		org.dmfs.mimedir.exceptions.MimeDirException
	{
		if ("X-PHONETIC-LAST-NAME".equals(phoneticLastName.getName()))
		{
			// Assumes that the parser produced a TextEntity for this property name.
			this.phoneticLastName = ((TextEntity) phoneticLastName).getValue();
		}
		else
		{
			throw new IOException("can not load contact");
		}

		phoneticLastNameEntity = (TextEntity) phoneticLastName;

		Logger.v("org.dmfs.vcardadapter.entity.VCardPHONETICLASTNAMEEntity", "Create VCardEntity PHONETIC_LAST_NAME from entry "
			+ this.phoneticLastName);
	}


	@Override
	public final String getPhoneticLastName()
	{
		return phoneticLastName;
	}


	@Override
	public final void copyFrom(SyncEntity newPhoneticLastName)
	{
		phoneticLastName = ((PhoneticLastNameData) newPhoneticLastName).getPhoneticLastName();
		dirty = true;
	}


	@Override
	public final boolean writeTo(VCard card) throws org.dmfs.mimedir.exceptions.MimeDirParseException
	{
		// With phonetic-name sync off, pending changes stay pending and false is returned.
		if (SyncAdapter.syncPhoneticNames && (dirty || deleted))
		{
			// An empty or null name is written as a removal: after copyFrom with "", the card
			// loses the property and gets no empty one in its place.
			if (deleted || TextUtils.isEmpty(phoneticLastName))
			{
				card.removeEntity(phoneticLastNameEntity);
				deleted = false;
				dirty = false;
				phoneticLastNameEntity = null;
			}
			else
			{
				if (dirty)
				{
					if (phoneticLastNameEntity != null)
					{
						/*
						 * remove the old property, the new one is added below
						 */
						card.removeEntity(phoneticLastNameEntity);
					}

					if (phoneticLastName != null)
					{
						// Reached only with a non-empty value, since empty values took the removal
						// branch.
						phoneticLastNameEntity = (TextEntity) VCard.createEntity("", "X-PHONETIC-LAST-NAME", phoneticLastName);
						card.addEntity(phoneticLastNameEntity);
					}
				}

				// Reset so that a second writeTo does not add the property again.
				dirty = false;
			}
			return true;
		}

		return false;
	}


	@Override
	protected final boolean isCompatible(SyncEntity phoneticName)
	{
		return PhoneticLastNameData.class.isInstance(phoneticName);
	}


	@Override
	public final boolean isSameKind(SyncEntity phoneticName)
	{
		// Uses the fixed type string, so any phonetic last name is the same kind.
		return PhoneticLastNameData.class.isInstance(phoneticName)
			&& "org.dmfs.sync.entities.contacts.SyncPhoneticLastName".equals(phoneticName.getSyncType());
	}


	@Override
	public final boolean isSameValue(SyncEntity phoneticName)
	{
		// Null-safe text comparison, so two absent names are equal.
		return isSameKind(phoneticName)
			&& (TextUtils.equals(phoneticLastName, ((PhoneticLastNameData) phoneticName).getPhoneticLastName()));
	}


	@Override
	public final String getSyncType()
	{
		return "org.dmfs.sync.entities.contacts.SyncPhoneticLastName";
	}


}
