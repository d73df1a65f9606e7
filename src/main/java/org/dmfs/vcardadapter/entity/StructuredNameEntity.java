/*
 * Maps the vCard N property to StructuredNameData. The constructor reads the five components in N
 * order: family, given, middle, prefix and suffix. copyFrom copies all five and marks the entity
 * dirty, and writeTo rebuilds the property with the same component order. The sync type is
 * constant, so any two structured names are the same kind, and isSameValue compares all five
 * parts.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.StructuredNameData;

public class StructuredNameEntity extends VCardEntity implements StructuredNameData
{
	private String prefix;
	private String suffix;
	private String givenName;
	private String familyName;
	private String middleName;

	/**
	 * The N property last read or written; writeTo removes it before it adds the rebuilt one.
	 */
	private StructuredTextEntity nameEntity = null;


	public StructuredNameEntity(SyncEntity name) throws IOException, org.dmfs.dav.exception.DavException,
		org.dmfs.dav.exception.DavAuthException, org.dmfs.sync.SyncException, org.dmfs.util.VCardException,
		org.dmfs.mimedir.exceptions.MimeDirParseException, org.dmfs.mimedir.exceptions.MimeDirException
	{
		super(name);
	}


	public StructuredNameEntity(MimeDirEntity nameProp) throws IOException, org.dmfs.util.VCardException,
		org.dmfs.mimedir.exceptions.MimeDirException
	{
		if ("N".equals(nameProp.getName()))
		{
			StructuredTextEntity entity = (StructuredTextEntity) nameProp;

			// Component indexes follow the N layout: 0 family, 1 given, 2 middle, 3 prefix, 4
			// suffix.
			givenName = entity.getComponent(1);
			familyName = entity.getComponent(0);
			middleName = entity.getComponent(2);
			suffix = entity.getComponent(4);
			prefix = entity.getComponent(3);

		}
		else
		{
			throw new IOException("can not load contact");
		}

		nameEntity = (StructuredTextEntity) nameProp;
	}


	@Override
	public final String getGivenName()
	{
		return givenName;
	}


	@Override
	public final void copyFrom(SyncEntity newName)
	{
		givenName = ((StructuredNameData) newName).getGivenName();
		familyName = ((StructuredNameData) newName).getFamilyName();
		middleName = ((StructuredNameData) newName).getMiddleName();
		suffix = ((StructuredNameData) newName).getSuffix();
		prefix = ((StructuredNameData) newName).getPrefix();
		dirty = true;
	}


	@Override
	public final boolean writeTo(VCard card) throws org.dmfs.mimedir.exceptions.MimeDirParseException
	{
		// Returns false and leaves the card untouched unless a change or a deletion is pending.
		if (dirty || deleted)
		{
			if (deleted)
			{
				card.removeEntity(nameEntity);
				deleted = false;
				dirty = false;
				nameEntity = null;
			}
			else
			{
				if (dirty)
				{
					if (nameEntity != null)
					{
						/*
						 * remove the old property, the new one is added below
						 */
						card.removeEntity(nameEntity);
					}

					// The array order must match the indexes the constructor reads, or the parts
					// would swap on the next read. The property is written even when every part is
					// null.
					nameEntity = (StructuredTextEntity) VCard.createEntity("", "N",
						new String[] { familyName, givenName, middleName, prefix, suffix });
					card.addEntity(nameEntity);
				}

				// Clearing dirty stops repeated calls from adding more N properties.
				dirty = false;
			}
			return true;
		}

		return false;
	}


	@Override
	protected final boolean isCompatible(SyncEntity name)
	{
		return StructuredNameData.class.isInstance(name);
	}


	@Override
	public final String getFamilyName()
	{
		return familyName;
	}


	@Override
	public final boolean isSameKind(SyncEntity name)
	{
		// getSyncType is constant, so this matches any StructuredNameData that reports the same
		// type string.
		return StructuredNameData.class.isInstance(name) && getSyncType().equals(name.getSyncType());
	}


	@Override
	public final String getMiddleName()
	{
		return middleName;
	}


	@Override
	public final boolean isSameValue(SyncEntity name)
	{
		// All five parts must match. TextUtils.equals treats two nulls as equal, so a missing
		// middle name on both sides still matches.
		return isSameKind(name)
			&& (TextUtils.equals(givenName, ((StructuredNameData) name).getGivenName()))
			&& (TextUtils.equals(familyName, ((StructuredNameData) name).getFamilyName()))
			&& (TextUtils.equals(middleName, ((StructuredNameData) name).getMiddleName()))
			&& (TextUtils.equals(suffix, ((StructuredNameData) name).getSuffix()))
			&& (TextUtils.equals(prefix, ((StructuredNameData) name).getPrefix()));
	}


	@Override
	public final String getPrefix()
	{
		return prefix;
	}


	@Override
	public final String getSyncType()
	{
		return "org.dmfs.sync.entities.SyncStructuredName";
	}


	@Override
	public final String getSuffix()
	{
		return suffix;
	}
}
