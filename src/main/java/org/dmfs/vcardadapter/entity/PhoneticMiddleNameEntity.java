/*
 * Wraps the X-PHONETIC-MIDDLE-NAME vCard property as a sync phonetic middle name. Loading keeps
 * the parsed entity so that a later writeTo can replace or remove it, and copyFrom takes the value
 * from another sync entity and marks the wrapper dirty. writeTo does nothing while
 * SyncAdapter.syncPhoneticNames is off. Otherwise it removes the property on a delete or an empty
 * value, or swaps in a new one. The sync type is a fixed string, so any two phonetic middle names
 * are the same kind and differ only in value.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhoneticMiddleName;
import org.dmfs.util.VCardException;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;

public class PhoneticMiddleNameEntity extends VCardEntity implements SyncPhoneticMiddleName
{
	private String value;
	/**
	 * Parsed or last written property; null after removal.
	 */
	private TextEntity entity = null;


	public PhoneticMiddleNameEntity(SyncEntity entity) throws IOException, DavAuthException,
		DavException, SyncException, VCardException, MimeDirParseException, MimeDirException
	{
		super(entity);
	}


	public PhoneticMiddleNameEntity(MimeDirEntity entry) throws IOException, VCardException, MimeDirException
	{
		if (!"X-PHONETIC-MIDDLE-NAME".equals(entry.getName()))
		{
			throw new IOException("can not load contact");
		}

		this.value = ((TextEntity) entry).getValue();
		entity = (TextEntity) entry;
		Logger
			.v("org.dmfs.vcardadapter.entity.VCardPHONETICMIDDLENAMEEntity",
				"Create VCardEntity PHONETIC_MIDDLE_NAME from entry " + value);
	}


	@Override
	public final String getValue()
	{
		return this.value;
	}


	@Override
	public final void copyFrom(SyncEntity entity)
	{
		this.value = ((SyncPhoneticMiddleName) entity).getValue();

		this.dirty = true;
	}


	@Override
	public final boolean writeTo(VCard card) throws MimeDirParseException
	{
		// While the flag is off, dirty and deleted are left as they are, so pending changes are
		// applied once syncing is enabled.
		if (!SyncAdapter.syncPhoneticNames)
		{
			return false;
		}

		else if (dirty || deleted)
		{
			// A null or empty value is handled like a delete, so no empty property is written.
			if (deleted || TextUtils.isEmpty(value))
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
				if (value != null)
				{
					entity =
						(TextEntity) VCard.createEntity("", "X-PHONETIC-MIDDLE-NAME",
							value);
					card.addEntity(entity);
				}
			}
			// Flags are reset only after the card has been updated.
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
		return (entity instanceof SyncPhoneticMiddleName);
	}


	@Override
	public final boolean isSameKind(SyncEntity entity)
	{
		// Checks against the same fixed string that getSyncType returns.
		return (entity instanceof SyncPhoneticMiddleName)
			&& "org.dmfs.sync.entities.contacts.SyncPhoneticMiddleName".equals(entity.getSyncType());
	}


	@Override
	public final boolean isSameValue(SyncEntity entity)
	{
		// TextUtils.equals treats two nulls as equal.
		return isSameKind(entity) && TextUtils.equals(value, ((SyncPhoneticMiddleName) entity).getValue());
	}


	@Override
	public final String getSyncType()
	{
		return "org.dmfs.sync.entities.contacts.SyncPhoneticMiddleName";
	}
}
