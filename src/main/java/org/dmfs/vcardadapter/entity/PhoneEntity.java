/*
 * Wraps a vCard TEL or X-MS-TEL property as a sync phone number with a numeric type code and, when
 * the code is 0, a custom type string. A companion X-ABLABEL entity is fed in through applyLabel
 * and overrides the type read from the TEL parameters. writeTo rebuilds the TEL from the current
 * fields and keeps the label in step. It reuses or creates an X-ABLABEL that shares the TEL's
 * group, or removes the label when none is needed. Identity is the number alone, while the type
 * code and custom type decide whether two entries with that number have equal values.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Set;

import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhone;
import org.dmfs.util.VCardException;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.vcard.PhoneTypes;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;

public class PhoneEntity extends VCardEntity implements SyncPhone
{
	private String number;
	/**
	 * Zero selects the custom path: customType is read instead, and on write it is mapped back to
	 * a type through PhoneTypes.
	 */
	private int typeCode;
	private String customType;
	private TextEntity telEntity = null;
	/**
	 * X-ABLABEL paired with telEntity through a shared group name; null when the number has no
	 * label.
	 */
	private TextEntity labelEntity = null;


	public PhoneEntity(SyncEntity entity) throws IOException, DavAuthException,
		DavException, SyncException, VCardException, MimeDirParseException, MimeDirException
	{
		super(entity);
	}


	public PhoneEntity(MimeDirEntity entry) throws IOException, VCardException, MimeDirException
	{
		// Both property names are accepted and handled alike from here on.
		if (!("TEL".equals(entry.getName()) || "X-MS-TEL".equals(entry.getName())))
		{
			throw new IOException("can not load contact");
		}

		TextEntity telEntity = (TextEntity) entry;
		
		number = telEntity.getValue();
		typeCode = telEntity.getType();
		// customType is filled only when the entry has no known type code; otherwise it stays
		// null.
		if (typeCode == 0)
		{
			Set<String> types = telEntity.getParameters("TYPE");
			
			customType = PhoneTypes.getCustomType(types);
			Logger.v("org.dmfs.vcardadapter.entity.VCardTELEntity", "get custom type " + customType);
		}
		this.telEntity = (TextEntity) entry;
	}


	@Override
	public final String getNumber()
	{
		return this.number;
	}


	@Override
	public final void copyFrom(SyncEntity entity)
	{
		this.number = ((SyncPhone) entity).getNumber();
		this.typeCode = ((SyncPhone) entity).getTypeCode();
		this.customType = ((SyncPhone) entity).getCustomType();

		this.dirty = true;
	}


	@Override
	public final void applyLabel(TextEntity labelEntity) throws VCardException, MimeDirException
	{
		String label = labelEntity.getValue();

		// The label replaces any type taken from the TEL parameters; a custom type is read only
		// when the label maps to no type code.
		typeCode = PhoneTypes.getTypeFromLabel(label);
		if (typeCode == 0)
		{
			customType = PhoneTypes.getCustomTypeFromLabel(label);
			Logger.v("org.dmfs.vcardadapter.entity.VCardTELEntity",
				"get custom type from label " + this.customType);
		}
		// Kept so that writeTo can update its value in place and reuse its group.
		this.labelEntity = labelEntity;
	}


	@Override
	public final boolean writeTo(VCard card) throws MimeDirParseException
	{
		if (this.dirty || this.deleted)
		{
			if (this.deleted)
			{
				// A delete removes the number and its label together.
				card.removeEntity(telEntity);
				if (labelEntity != null)
				{
					card.removeEntity(labelEntity);
				}
				deleted = false;
				dirty = false;
				telEntity = null;
				return true;
			}
			else
			{
				if (this.dirty)
				{
					if (telEntity != null)
					{
						card.removeEntity(telEntity);
					}
					// With a null number the old TEL is removed and nothing is added back.
					if (number != null)
					{
						// A non-null result is written as an X-ABLABEL; null means the TEL goes
						// out without a label.
						String custom = PhoneTypes.getLabel(typeCode, customType);
						String group = "";

						// An existing label keeps its group so that the TEL and the label stay
						// linked.
						if (labelEntity != null && custom != null)
						{
							group = labelEntity.getGroupName();
						}
						if (labelEntity == null && custom != null)
						{
							// A new group is built from the number's digits; for example '+1 (555)
							// 010-0199' gives 'itemtel15550100199'.
							group = "itemtel" + number.replaceAll("[^\\d]+", "");
						}

						telEntity = (TextEntity) VCard.createEntity(group, "TEL", number);
						// Without a known type code, the custom type is mapped back to one for the
						// TEL.
						telEntity.setType(typeCode != 0 ? typeCode : PhoneTypes.getTypeFromCustomType(customType));
						card.addEntity(telEntity);

						if (custom != null)
						{
							Logger.v("org.dmfs.vcardadapter.entity.VCardTELEntity",
								"Committing label " + custom);
							if (labelEntity != null)
							{
								labelEntity.setValue(custom);
							}
							else
							{
								labelEntity = (TextEntity) VCard.createEntity(group, "X-ABLABEL", custom);
								card.addEntity(labelEntity);
							}
						}
						else if (this.labelEntity != null)
						{
							// The type no longer needs a label, so the old X-ABLABEL is dropped
							// from the card.
							card.removeEntity(this.labelEntity);
							this.labelEntity = null;
						}
					}
				}
				dirty = false;

				return true;
			}
		}
		else
		{
			return false;
		}
	}


	@Override
	protected final boolean isCompatible(SyncEntity entity)
	{
		return (SyncPhone.class.isInstance(entity));
	}


	@Override
	public final int getTypeCode()
	{
		return this.typeCode;
	}


	@Override
	public final boolean isSameKind(SyncEntity entity)
	{
		return (SyncPhone.class.isInstance(entity)) && getSyncType().equals(entity.getSyncType());
	}


	@Override
	public final String getCustomType()
	{
		return this.customType;
	}


	@Override
	public final boolean isSameValue(SyncEntity entity)
	{
		// The same kind already means the same number, so only the type code and custom type are
		// compared.
		return isSameKind(entity) && typeCode == ((SyncPhone) entity).getTypeCode()
			&& TextUtils.equals(customType, ((SyncPhone) entity).getCustomType());
	}


	@Override
	public final String getSyncType()
	{
		// The number alone is the key, so reformatting it turns the entry into a different kind.
		return "org.dmfs.sync.entities.contacts.SyncPhone:" + number;
	}
}
