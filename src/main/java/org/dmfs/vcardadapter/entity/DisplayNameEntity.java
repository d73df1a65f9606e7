/*
 * Maps the vCard FN property to the sync framework's display name. copyFrom copies the name,
 * including null, and marks the entity dirty. writeTo then replaces the FN property, or only
 * removes it when the name is null or the entity is marked deleted. The sync type is fixed, so any
 * two display names are the same kind, and isSameValue compares the text.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncDisplayName;
import org.dmfs.util.VCardException;

public class DisplayNameEntity extends VCardEntity implements SyncDisplayName
{
	private String displayName;
	private TextEntity textEntity = null;


	public DisplayNameEntity(SyncEntity entity) throws IOException, DavAuthException, DavException, SyncException, VCardException, MimeDirParseException, MimeDirException
	{
		super(entity);
	}


	public DisplayNameEntity(MimeDirEntity entity) throws IOException, VCardException, MimeDirException
	{
		if (!"FN".equals(entity.getName()))
		{
			throw new IOException("can not load contact");
		}
		// The TextEntity is kept so that writeTo can remove exactly this property later.
		displayName = ((TextEntity) entity).getValue();

		textEntity = (TextEntity) entity;
	}


	@Override
	public final String getDisplayName()
	{
		return displayName;
	}


	@Override
	public final void copyFrom(SyncEntity item)
	{
		// A null name is accepted here and makes writeTo remove the FN without adding a
		// replacement.
		displayName = ((SyncDisplayName) item).getDisplayName();
		dirty = true;
	}


	@Override
	public final boolean writeTo(VCard entity) throws MimeDirParseException
	{
		if (dirty || deleted)
		{
			if (deleted)
			{
				entity.removeEntity(textEntity);
				deleted = false;
				dirty = false;
				textEntity = null;
				return true;
			}
			if (dirty)
			{
				if (textEntity != null)
				{
					//remove old entities
					entity.removeEntity(textEntity);
				}
				//create entities
				if (displayName != null)
				{
					textEntity = (TextEntity) VCard.createEntity("", "FN", displayName);
					entity.addEntity(textEntity);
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
		return SyncDisplayName.class.isInstance(entity);
	}


	@Override
	public final boolean isSameKind(SyncEntity item)
	{
		return SyncDisplayName.class.isInstance(item) && ("org.dmfs.sync.entities.contacts.SyncDisplayName".equals(item.getSyncType()));
	}


	@Override
	public final boolean isSameValue(SyncEntity item)
	{
		// TextUtils.equals makes two null names equal.
		return isSameKind(item) && TextUtils.equals(displayName, ((SyncDisplayName) item).getDisplayName());
	}


	@Override
	public final String getSyncType()
	{
		return "org.dmfs.sync.entities.contacts.SyncDisplayName";
	}

}
