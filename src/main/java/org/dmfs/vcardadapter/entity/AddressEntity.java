/*
 * Maps one vCard ADR property, plus an optional X-ABLABEL property in the same group, to the sync
 * framework's postal address. A parsed card supplies the ADR through the MimeDirEntity constructor
 * and the label through applyLabel, while copyFrom takes new values from another address and marks
 * the entity dirty. writeTo then rewrites the ADR and label into the VCard. getSyncType joins
 * every address part, so isSameKind matches only addresses that agree in all parts, and
 * isSameValue additionally compares type and custom label.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.vcard.AddressTypes;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncAddress;
import org.dmfs.utils.StringUtils;
import org.dmfs.util.VCardException;

public class AddressEntity extends VCardEntity implements SyncAddress
{
	private String poBox;
	private String extendedAddress;
	private String street;
	private String locality;
	private String region;
	private String postalCode;
	private String country;
	private int type;
	private String customType;
	/**
	 * The ADR property currently in the card; it stays null for an address built from a sync
	 * entity until the first writeTo.
	 */
	private StructuredTextEntity cardEntity = null;
	/**
	 * The X-ABLABEL property that shares this address's group; it is set by applyLabel or created
	 * by writeTo.
	 */
	private TextEntity labelEntity = null;


	public AddressEntity(SyncEntity entity) throws IOException, DavAuthException, DavException, SyncException, VCardException, MimeDirParseException, MimeDirException
	{
		super(entity);
	}


	public AddressEntity(MimeDirEntity entity) throws IOException, VCardException, MimeDirException
	{
		if (!"ADR".equals(entity.getName()))
		{
			throw new IOException("can not load contact");
		}

		StructuredTextEntity addresse = (StructuredTextEntity) entity;
		// Components 0 to 6 follow vCard ADR order: post office box, extended address, street,
		// locality, region, postal code, country.
		poBox = addresse.getComponent(0);
		extendedAddress = addresse.getComponent(1);
		street = addresse.getComponent(2);
		locality = addresse.getComponent(3);
		region = addresse.getComponent(4);
		postalCode = addresse.getComponent(5);
		country = addresse.getComponent(6);
		type = addresse.getType();
		cardEntity = (StructuredTextEntity) entity;
	}


	@Override
	public final String getPoBox()
	{
		return poBox;
	}


	@Override
	public final void copyFrom(SyncEntity entity)
	{
		poBox = ((SyncAddress) entity).getPoBox();
		extendedAddress = ((SyncAddress) entity).getExtendedAddress();
		street = ((SyncAddress) entity).getStreet();
		locality = ((SyncAddress) entity).getLocality();
		region = ((SyncAddress) entity).getRegion();
		postalCode = ((SyncAddress) entity).getPostalCode();
		country = ((SyncAddress) entity).getCountry();
		type = ((SyncAddress) entity).getType();
		customType = ((SyncAddress) entity).getCustomLabel();
		dirty = true;
	}


	@Override
	public final void applyLabel(TextEntity label) throws VCardException, MimeDirException
	{
		String labelText = label.getValue();
		// A type of 0 means the label text matched no known type, so the text is kept as a custom
		// label instead.
		type = AddressTypes.parseType(labelText);
		if (type == 0)
		{
			customType = AddressTypes.parseCustomLabel(labelText);
			Logger.v("org.dmfs.vcardadapter.entity.VCardADREntity", "get custom type from label " + customType);
		}
		labelEntity = label;
	}


	@Override
	public final boolean writeTo(VCard entity) throws MimeDirParseException
	{
		// Deletion is checked before dirty, so a deleted address is removed even if it was also
		// edited; the return value tells the caller whether the card changed.
		if (dirty || deleted)
		{
			if (deleted)
			{
				entity.removeEntity(cardEntity);
				if (labelEntity != null)
				{
					entity.removeEntity(labelEntity);
				}
				deleted = false;
				dirty = false;
				cardEntity = null;
				return true;
			}
			if (dirty)
			{
				// When dirty, the old ADR is removed and a new one is built, because any component
				// may have changed.
				if (cardEntity != null)
				{
					// remove old entities
					entity.removeEntity(cardEntity);
				}
				String labelString = AddressTypes.getLabel(type, customType);
				String group = "";

				// An existing label keeps its group, so the new ADR joins it. A new label gets
				// "itemadr" plus the letters and digits of the first six parts (for example,
				// street "12 Main St" and locality "Bonn" with the others empty give
				// "itemadr12MainStBonn"). Without a label the group stays empty.
				if (labelEntity != null && labelString != null)
				{
					group = labelEntity.getGroupName();
				}
				if (labelEntity == null && labelString != null)
				{
					group = "itemadr" + (poBox + extendedAddress + street + locality + region + postalCode).replaceAll("[^a-zA-Z0-9]+", "");
				}
				// create entities
				cardEntity = (StructuredTextEntity) VCard.createEntity(group, "ADR",
					new String[] { poBox, extendedAddress, street, locality, region, postalCode, country });
				// The numeric type is written on the ADR itself as well as being expressed through
				// the label.
				cardEntity.setType(type);
				entity.addEntity(cardEntity);

				if (labelString != null)
				{
					Logger.v("org.dmfs.vcardadapter.entity.VCardADREntity", "Committing label " + labelString);
					if (labelEntity != null)
					{
						labelEntity.setValue(labelString);
					}
					else
					{
						labelEntity = (TextEntity) VCard.createEntity(group, "X-ABLABEL", labelString);
						entity.addEntity(labelEntity);
					}
				}
				else if (labelEntity != null)
				{
					// When no label text applies any more, the old X-ABLABEL is removed so that
					// the card does not keep a stale label.
					entity.removeEntity(labelEntity);
					labelEntity = null;
				}
			}
			dirty = false;
			return true;
		}
		return false;

	}


	@Override
	protected final boolean isCompatible(SyncEntity entity)
	{
		return SyncAddress.class.isInstance(entity);
	}


	@Override
	public final String getExtendedAddress()
	{
		return extendedAddress;
	}


	@Override
	public final boolean isSameKind(SyncEntity value)
	{
		// The sync type contains every part, so an address with a changed street counts as a
		// different kind, not a changed value.
		return SyncAddress.class.isInstance(value) && getSyncType().equals(value.getSyncType());
	}


	@Override
	public final String getStreet()
	{
		return street;
	}


	@Override
	public final boolean isSameValue(SyncEntity value)
	{
		// TextUtils.equals treats two null custom labels as equal.
		return isSameKind(value) && type == ((SyncAddress) value).getType() && TextUtils.equals(customType, ((SyncAddress) value).getCustomLabel());
	}


	@Override
	public final String getLocality()
	{
		return locality;
	}


	/**
	 * The sync type is the SyncPostal prefix followed by all seven parts, so it changes whenever
	 * any part changes.
	 */
	@Override
	public final String getSyncType()
	{
		// join all fields with a ":"
		return StringUtils.joinWithDelimiter(":", new String[] { "org.dmfs.sync.entities.contacts.SyncPostal", poBox, extendedAddress, street, locality, region, postalCode, country });
	}


	@Override
	public final String getRegion()
	{
		return region;
	}


	@Override
	public final String getPostalCode()
	{
		return postalCode;
	}


	@Override
	public final String getCountry()
	{
		return country;
	}


	@Override
	public final int getType()
	{
		return type;
	}


	@Override
	public final String getCustomLabel()
	{
		return customType;
	}

}
