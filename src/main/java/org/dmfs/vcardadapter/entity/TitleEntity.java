/*
 * Wraps the vCard TITLE property as a sync title, holding its text and the parsed entity it came
 * from. A wrapper is loaded from a TITLE entry or built from another sync entity. copyFrom
 * overwrites the text and marks the wrapper dirty, and writeTo replaces or removes the TITLE in
 * the card and then resets the flags. getSyncType embeds the title text, so being the same kind
 * already means having the same value.
 */
package org.dmfs.vcardadapter.entity;

import java.io.IOException;

import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncTitle;
import org.dmfs.util.VCardException;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;

public class TitleEntity extends VCardEntity implements SyncTitle
{
	private String title;
	/**
	 * Property currently in the card, kept so that it can be removed before a replacement.
	 */
	private TextEntity entity = null;


	public TitleEntity(SyncEntity entity) throws IOException, DavAuthException,
		DavException, SyncException, VCardException, MimeDirParseException, MimeDirException
	{
		super(entity);
	}


	public TitleEntity(MimeDirEntity entry) throws IOException, VCardException, MimeDirException
	{
		// Only TITLE entries are accepted, and the cast below assumes a TextEntity.
		if (!"TITLE".equals(entry.getName()))
		{
			throw new IOException("can not load contact");
		}

		this.title = ((TextEntity) entry).getValue();
		entity = (TextEntity) entry;
	}


	@Override
	public final String getTitle()
	{
		return this.title;
	}


	@Override
	public final void copyFrom(SyncEntity entity)
	{
		this.title = ((SyncTitle) entity).getTitle();

		this.dirty = true;
	}


	@Override
	public final boolean writeTo(VCard card) throws MimeDirParseException
	{
		if (dirty || deleted)
		{
			// Deletion wins over dirty, and both flags are reset.
			if (deleted)
			{
				card.removeEntity(entity);
				deleted = false;
				dirty = false;
				entity = null;
				return true;
			}
			if (dirty)
			{
				if (entity != null)
				{
					card.removeEntity(entity);
				}
				// With a null title the old property is removed and none is added.
				if (title != null)
				{
					entity = (TextEntity) VCard.createEntity("", "TITLE", title);
					card.addEntity(entity);
				}
			}
			dirty = false;
			return true;
		}
		else
		{
			return false;
		}
	}


	@Override
	protected final boolean isCompatible(SyncEntity entity)
	{
		return (entity instanceof SyncTitle);
	}


	@Override
	public final boolean isSameKind(SyncEntity entity)
	{
		return (entity instanceof SyncTitle)
			&& getSyncType().equals(entity.getSyncType());
	}


	@Override
	public final boolean isSameValue(SyncEntity entity)
	{
		// Kind already compares the title text, so nothing more is checked.
		return isSameKind(entity);
	}


	@Override
	public final String getSyncType()
	{
		// The key ends with the title text; a null title gives the suffix "null".
		return "org.dmfs.sync.entities.contacts.SyncTitle:"+title;
	}
}
