/*
 * Wraps the X-ABRELATEDNAMES vCard property as a sync related name with a numeric type code and,
 * when the code is 0, a custom type string. A companion X-ABLABEL entity, passed to applyLabel,
 * overrides the type read from the property's TYPE parameters. writeTo is gated by
 * SyncAdapter.syncRelations. When enabled, it rebuilds the property from the current fields and
 * keeps the label in the same group: it updates an existing label, creates one, or removes it when
 * none is needed. Identity is the name text, and the type code plus custom type decide value
 * equality.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncRelatedName;
import org.dmfs.util.VCardException;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.vcard.RelationTypes;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;

public class RelatedNameEntity extends VCardEntity implements SyncRelatedName
{
	/**
	 * Zero means no predefined relation type; customType then holds the type and is mapped back
	 * through RelationTypes on write.
	 */
	private int typeCode;
	private String customType;
	private String name;

	private TextEntity relatedEntity = null;
	/**
	 * X-ABLABEL linked to relatedEntity by group name; null when the relation has no label.
	 */
	private TextEntity labelEntity = null;


	public RelatedNameEntity(SyncEntity entity) throws IOException, DavAuthException,
		DavException, SyncException, VCardException, MimeDirParseException, MimeDirException
	{
		super(entity);
	}


	public RelatedNameEntity(MimeDirEntity entry) throws IOException, VCardException, MimeDirException
	{
		if (!"X-ABRELATEDNAMES".equals(entry.getName()))
		{
			throw new IOException("can not load contact");
		}

		TextEntity relatedEntity = (TextEntity) entry;
		
		this.name = relatedEntity.getValue();
		this.typeCode = relatedEntity.getType();
		// customType is read only when no known type code was found; otherwise it stays null.
		if (this.typeCode == 0)
		{
			this.customType = RelationTypes.getCustomType(relatedEntity.getParameters("TYPE"));
			Logger
				.v("org.dmfs.vcardadapter.entity.VCardXABRELATEDNAMESEntity",
					"get custom type " + this.customType);
		}
		this.relatedEntity = (TextEntity) entry;
		Logger.v("org.dmfs.vcardadapter.entity.VCardXABRELATEDNAMESEntity",
			"Create VCardentity Relation from entry " + this.name + " type "
				+ this.typeCode);
	}


	@Override
	public final String getName()
	{
		return this.name;
	}


	@Override
	public final void copyFrom(SyncEntity entity)
	{
		this.name = ((SyncRelatedName) entity).getName();
		this.typeCode = ((SyncRelatedName) entity).getTypeCode();
		this.customType = ((SyncRelatedName) entity).getCustomType();

		this.dirty = true;
	}


	@Override
	public final void applyLabel(TextEntity labelEntity) throws VCardException, MimeDirException
	{
		String label = labelEntity.getValue();

		// The label replaces the parsed type; a custom type is taken only when the label maps to
		// no type code.
		typeCode = RelationTypes.getTypeFromLabel(label);
		if (typeCode == 0)
		{
			customType = RelationTypes.getCustomTypeFromLabel(label);
			Logger
				.v("org.dmfs.vcardadapter.entity.VCardXABRELATEDNAMESEntity",
					"get custom type from label " + this.customType);
		}
		this.labelEntity = labelEntity;
	}


	@Override
	public final boolean writeTo(VCard card) throws MimeDirParseException
	{
		// With relation syncing off, the flags stay set, so the change is still pending later.
		if (!SyncAdapter.syncRelations)
		{
			return false;
		}
		else if (dirty || deleted)
		{
			if (deleted)
			{
				// A delete removes the relation and its label together.
				card.removeEntity(this.relatedEntity);
				if (labelEntity != null)
				{
					card.removeEntity(labelEntity);
				}
				deleted = false;
				dirty = false;
				this.relatedEntity = null;
				return true;
			}
			else
			{
				if (dirty)
				{
					if (this.relatedEntity != null)
					{
						card.removeEntity(this.relatedEntity);
					}
					// With a null name the old property is removed and nothing replaces it.
					if (this.name != null)
					{
						// A non-null result is written as an X-ABLABEL; null means no label is
						// needed.
						String custom = RelationTypes.getLabel(this.typeCode, this.customType);
						String group = "";

						// An existing label keeps its group so that the pair stays linked.
						if (this.labelEntity != null && custom != null)
						{
							group = this.labelEntity.getGroupName();
						}
						if (this.labelEntity == null && custom != null)
						{
							// A new group keeps only ASCII letters and digits; for example 'Mom &
							// Dad' gives 'itemrelMomDad', and letters such as 'ë' are dropped too.
							group = "itemrel" + name.replaceAll("[^a-zA-Z\\d]+", "");
						}

						this.relatedEntity =
							(TextEntity) VCard.createEntity(group, "X-ABRELATEDNAMES", name);
						// Without a known type code, the custom type is mapped back to one for the
						// property.
						this.relatedEntity.setType(this.typeCode != 0 ? this.typeCode : RelationTypes
							.getTypeFromCustomType(this.customType));
						card.addEntity(this.relatedEntity);

						if (custom != null)
						{
							Logger
								.v("org.dmfs.vcardadapter.entity.VCardXABRELATEDNAMESEntity",
									"Committing label " + custom);
							if (labelEntity != null)
							{
								labelEntity.setValue(custom);
							}
							else
							{
								labelEntity =
									(TextEntity) VCard.createEntity(group, "X-ABLABEL", custom);
								card.addEntity(labelEntity);
							}
						}
						else if (labelEntity != null)
						{
							// The label is no longer needed, so it is removed from the card and
							// forgotten.
							card.removeEntity(labelEntity);
							labelEntity = null;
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
		return (SyncRelatedName.class.isInstance(entity));
	}


	@Override
	public final int getTypeCode()
	{
		return this.typeCode;
	}


	@Override
	public final boolean isSameKind(SyncEntity entity)
	{
		return (SyncRelatedName.class.isInstance(entity))
			&& getSyncType().equals(entity.getSyncType());
	}


	@Override
	public final String getCustomType()
	{
		return this.customType;
	}


	@Override
	public final boolean isSameValue(SyncEntity entity)
	{
		// The same kind already means the same name, so only the type code and custom type are
		// compared.
		return isSameKind(entity) && typeCode == ((SyncRelatedName) entity).getTypeCode()
			&& TextUtils.equals(customType, ((SyncRelatedName) entity).getCustomType());
	}


	@Override
	public final String getSyncType()
	{
		// The name alone is the key; renaming turns the entry into a different kind.
		return "org.dmfs.sync.entities.contacts.SyncRelatedName:" + name;
	}
}
