/*
 * Maps a vCard CATEGORIES property to the sync framework's group membership, holding a single
 * category name. The sync type carries the upper-cased name, so two categories differing only in
 * letter case are the same kind. Since the kind already encodes the value, isSameValue is the same
 * test as isSameKind. writeTo replaces the whole property with one carrying only this category.
 */
package org.dmfs.vcardadapter.entity;

import java.io.IOException;

import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.vcard.TextListEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncCategories;
import org.dmfs.util.VCardException;

public class CategoriesEntity extends VCardEntity implements SyncCategories
{
	private String category;
	private TextListEntity entity = null;


	public CategoriesEntity(SyncEntity entity) throws IOException, DavAuthException, DavException, SyncException, VCardException, MimeDirParseException, MimeDirException
	{
		super(entity);
	}


	public CategoriesEntity(MimeDirEntity entity) throws IOException, VCardException, MimeDirException
	{
		if (!"CATEGORIES".equals(entity.getName()))
		{
			throw new IOException("can not load contact");
		}
		// Only the first entry of the list is kept. Because writeTo replaces the whole property,
		// any further categories in it are dropped when the entity is rewritten.
		category = ((TextListEntity) entity).getValues(",")[0];

		this.entity = (TextListEntity) entity;
	}


	@Override
	public final String getCategory()
	{
		return category;
	}


	@Override
	public final void copyFrom(SyncEntity item)
	{
		category = ((SyncCategories) item).getCategory();
		dirty = true;
	}


	@Override
	public final boolean writeTo(VCard entity) throws MimeDirParseException
	{
		if (dirty || deleted)
		{
			if (deleted)
			{
				entity.removeEntity(this.entity);
				deleted = false;
				dirty = false;
				this.entity = null;
				return true;
			}
			if (dirty)
			{
				if (this.entity != null)
				{
					//remove old entities
					entity.removeEntity(this.entity);
				}
				//create entities
				if (category != null)
				{
					this.entity = (TextListEntity) VCard.createEntity("", "CATEGORIES", category);
					entity.addEntity(this.entity);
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
		return entity instanceof SyncCategories;
	}


	@Override
	public final boolean isSameKind(SyncEntity item)
	{
		return item instanceof SyncCategories && getSyncType().equals(item.getSyncType());
	}


	@Override
	public final boolean isSameValue(SyncEntity item)
	{
		// Kind and value coincide here, because the sync type already holds the category name.
		return isSameKind(item);
	}


	@Override
	public final String getSyncType()
	{
		// For example, category "Work" gives "org.dmfs.sync.entities.contacts.SyncGroup:WORK";
		// toUpperCase uses the default locale.
		return "org.dmfs.sync.entities.contacts.SyncGroup:" + category.toUpperCase();
	}

}
