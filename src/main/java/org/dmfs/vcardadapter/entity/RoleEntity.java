/*
 * Wraps the vCard ROLE property as a sync role, holding its text and the parsed entity it came
 * from. A wrapper is loaded from a ROLE entry or built from another sync entity. copyFrom
 * overwrites the text and marks the wrapper dirty, and writeTo replaces or removes the ROLE in the
 * card and then resets the flags. Because getSyncType embeds the role text, being the same kind
 * already means having the same value.
 */
package org.dmfs.vcardadapter.entity;

import java.io.IOException;

import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncRole;
import org.dmfs.util.VCardException;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;

public class RoleEntity extends VCardEntity implements SyncRole
{
	private String role;
	/**
	 * Property currently in the card, kept so that it can be removed before a replacement.
	 */
	private TextEntity entity = null;


	public RoleEntity(SyncEntity entity) throws IOException, DavAuthException,
		DavException, SyncException, VCardException, MimeDirParseException, MimeDirException
	{
		super(entity);
	}


	public RoleEntity(MimeDirEntity entry) throws IOException, VCardException, MimeDirException
	{
		// Only ROLE entries are accepted, and the cast below assumes a TextEntity.
		if (!"ROLE".equals(entry.getName()))
		{
			throw new IOException("can not load contact");
		}

		this.role = ((TextEntity) entry).getValue();
		entity = (TextEntity) entry;
	}


	@Override
	public final String getRole()
	{
		return this.role;
	}


	@Override
	public final void copyFrom(SyncEntity entity)
	{
		this.role = ((SyncRole) entity).getRole();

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
				// With a null role the old property is removed and none is added.
				if (role != null)
				{
					entity = (TextEntity) VCard.createEntity("", "ROLE", role);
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
		return (entity instanceof SyncRole);
	}


	@Override
	public final boolean isSameKind(SyncEntity entity)
	{
		return (entity instanceof SyncRole) && getSyncType().equals(entity.getSyncType());
	}


	@Override
	public final boolean isSameValue(SyncEntity entity)
	{
		// Kind already compares the role text, so nothing more is checked.
		return isSameKind(entity);
	}


	@Override
	public final String getSyncType()
	{
		// The key ends with the role text, so two roles match only when the text is identical.
		return "org.dmfs.sync.entities.contacts.SyncOrganization:" + role;
	}
}
