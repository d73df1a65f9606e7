/*
 * Wraps the vCard URL property as a sync URL with a numeric type code and an optional custom type.
 * A companion X-ABLABEL entity, passed to applyLabel, overrides the type and can supply the custom
 * type. copyFrom takes all three fields from another sync entity and marks the wrapper dirty.
 * writeTo then rebuilds the URL property and updates, creates or removes its label in a shared
 * group. Identity is the URL text, while the type code and custom type decide value equality.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncUrl;
import org.dmfs.util.VCardException;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.UrlTypes;
import org.dmfs.mimedir.vcard.VCard;

public class UrlEntity extends VCardEntity implements SyncUrl
{
	/**
	 * Zero means no predefined type; customType then describes it.
	 */
	private int typeCode;
	private String customType;
	private String url;

	private TextEntity urlEntity = null;
	/**
	 * X-ABLABEL linked to urlEntity by group name; null when the URL has no label.
	 */
	private TextEntity labelEntity = null;


	public UrlEntity(SyncEntity entity) throws IOException, DavAuthException,
		DavException, SyncException, VCardException, MimeDirParseException, MimeDirException
	{
		super(entity);
	}


	public UrlEntity(MimeDirEntity entry) throws IOException, VCardException, MimeDirException
	{
		if (!"URL".equals(entry.getName()))
		{
			throw new IOException("can not load url");
		}

		this.url = ((TextEntity) entry).getValue();
		// Only the type code is read here; customType is set only by applyLabel or copyFrom.
		typeCode = ((TextEntity) entry).getType();
		urlEntity = (TextEntity) entry;
	}


	@Override
	public final String getUrl()
	{
		return this.url;
	}


	@Override
	public final void copyFrom(SyncEntity entity)
	{
		this.url = ((SyncUrl) entity).getUrl();
		this.typeCode = ((SyncUrl) entity).getTypeCode();
		this.customType = ((SyncUrl) entity).getCustomType();

		this.dirty = true;
	}


	@Override
	public final void applyLabel(TextEntity labelEntity) throws VCardException, MimeDirException
	{
		String label = labelEntity.getValue();

		// The label replaces the parsed type; a custom type is read only when the label maps to no
		// type code.
		typeCode = UrlTypes.getTypeFromLabel(label);
		if (typeCode == 0)
		{
			customType = UrlTypes.getCustomTypeFromLabel(label);
			Logger.v("org.dmfs.vcardadapter.entity.VCardURLEntity",
				"get custom type from label " + customType);
		}
		this.labelEntity = labelEntity;
	}


	@Override
	public final boolean writeTo(VCard card) throws MimeDirParseException
	{
		if (dirty || deleted)
		{
			if (deleted)
			{
				// A delete removes the URL and its label together.
				card.removeEntity(urlEntity);
				if (labelEntity != null)
				{
					card.removeEntity(labelEntity);
				}
				deleted = false;
				dirty = false;
				urlEntity = null;
				return true;
			}
			else
			{
				if (dirty)
				{
					if (urlEntity != null)
					{
						card.removeEntity(urlEntity);
					}
					// With a null URL the old property is removed and nothing replaces it.
					if (url != null)
					{
						// A non-null result is written as an X-ABLABEL; null means no label is
						// needed.
						String custom = UrlTypes.getLabel(typeCode, customType);
						String group = "";

						if (labelEntity != null && custom != null)
						{
							// An existing label keeps its group so that the pair stays linked.
							group = labelEntity.getGroupName();
						}
						if (labelEntity == null && custom != null)
						{
							// A new group keeps only ASCII letters and digits; for example
							// 'a/b-c.d' gives 'itemurlabcd'.
							group = "itemurl" + url.replaceAll("[^a-zA-Z0-9]+", "");
						}

						urlEntity = (TextEntity) VCard.createEntity(group, "URL", url);
						// The type code is set as is, with no fallback from the custom type as in
						// the phone and relation wrappers.
						urlEntity.setType(typeCode);
						card.addEntity(urlEntity);

						if (custom != null)
						{
							Logger.v("org.dmfs.vcardadapter.entity.VCardURLEntity",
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
						else
						{
							if (this.labelEntity != null)
							{
								// The label is no longer needed, so it is removed from the card
								// and forgotten.
								card.removeEntity(this.labelEntity);
								this.labelEntity = null;
							}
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
		return (SyncUrl.class.isInstance(entity));
	}


	@Override
	public final int getTypeCode()
	{
		return this.typeCode;
	}


	@Override
	public final boolean isSameKind(SyncEntity entity)
	{
		return (SyncUrl.class.isInstance(entity))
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
		// The same kind already means the same URL text, so only the type code and custom type are
		// compared.
		return isSameKind(entity) && typeCode == ((SyncUrl) entity).getTypeCode()
			&& TextUtils.equals(customType, ((SyncUrl) entity).getCustomType());
	}


	@Override
	public final String getSyncType()
	{
		// The URL text is appended straight after the prefix to form the key.
		return "org.dmfs.sync.entities.contacts.SyncUrl" + url;
	}
}
