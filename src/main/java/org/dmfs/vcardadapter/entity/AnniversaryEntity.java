/*
 * Maps a vCard X-ANNIVERSARY or ANNIVERSARY date property to the sync framework's anniversary. A
 * date that cannot be parsed falls back to the epoch instead of failing the load. copyFrom accepts
 * only non-null dates. writeTo either updates the existing property in place or adds a new
 * X-ANNIVERSARY one. Every anniversary has the same fixed sync type, so kind matching ignores the
 * date and isSameValue compares the dates.
 */
package org.dmfs.vcardadapter.entity;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.vcard.DateEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncAnniversary;
import org.dmfs.util.VCardException;

public class AnniversaryEntity extends VCardEntity implements SyncAnniversary
{
	private Date date;
	private DateEntity dateEntity = null;


	public AnniversaryEntity(SyncEntity entity) throws IOException, DavAuthException, DavException, SyncException, VCardException, MimeDirParseException, MimeDirException
	{
		super(entity);
	}


	public AnniversaryEntity(MimeDirEntity entity) throws IOException, VCardException, MimeDirException
	{
		if (!"X-ANNIVERSARY".equals(entity.getName()) && !"ANNIVERSARY".equals(entity.getName()))
		{
			throw new IOException("can not load contact");
		}
		DateEntity dateEntity = (DateEntity) entity;
		try
		{
			date = dateEntity.getDate();
		}
		catch (ParseException e)
		{
			// Date(0) is the epoch, 1970-01-01 UTC; the entity still loads, and isSameValue then
			// compares against that date.
			date = new Date(0);
		}
		this.dateEntity = (DateEntity) entity;

		Logger.v("org.dmfs.vcardadapter.entity.VCardANNIVERSARYEntity", "Create VCardentity ANNIVERSARY from entry " + date.toString());
	}


	@Override
	public final Date getDate()
	{
		return date;
	}


	@Override
	public final void copyFrom(SyncEntity entity)
	{
		// A null date from the source leaves the entity unchanged and clean, so it cannot clear
		// the stored date.
		Date d = ((SyncAnniversary) entity).getDate();
		if (d != null)
		{
			date = d;
			dirty = true;
		}
	}


	@Override
	public final boolean writeTo(VCard entity) throws MimeDirParseException
	{
		if (dirty || deleted)
		{
			if (deleted)
			{
				entity.removeEntity(dateEntity);
				deleted = false;
				dirty = false;
				dateEntity = null;
				return true;
			}
			if (dirty)
			{
				// A property read from the card is updated in place and keeps its original name,
				// ANNIVERSARY or X-ANNIVERSARY.
				if (dateEntity != null)
				{
					// update
					dateEntity.setDate(date);
				}
				else
				{
					// A new property is always named X-ANNIVERSARY and has an empty group.
					dateEntity = (DateEntity) VCard.createEntity("", "X-ANNIVERSARY", date);
					entity.addEntity(dateEntity);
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
		return SyncAnniversary.class.isInstance(entity);
	}


	@Override
	public final boolean isSameKind(SyncEntity value)
	{
		return SyncAnniversary.class.isInstance(value) && ("org.dmfs.sync.entities.contacts.SyncAnniversary".equals(value.getSyncType()));
	}


	@Override
	public final boolean isSameValue(SyncEntity value)
	{
		// A null local date never matches, so the entity is then treated as a different value.
		return isSameKind(value) && date != null && date.equals(((SyncAnniversary) value).getDate());
	}


	@Override
	public final String getSyncType()
	{
		return "org.dmfs.sync.entities.contacts.SyncAnniversary";
	}

}
