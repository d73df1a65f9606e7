/*
 * Maps the vCard BDAY property to the sync framework's birthday. Unlike the anniversary mapping,
 * an unparseable birthday fails the load with IllegalArgumentException. copyFrom takes only
 * non-null dates and marks the entity dirty. writeTo replaces the BDAY property with a new one, or
 * removes it when the entity is marked deleted.
 */
package org.dmfs.vcardadapter.entity;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.vcard.DateEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncBirthday;
import org.dmfs.util.VCardException;

public class BirthdayEntity extends VCardEntity implements SyncBirthday
{
	private Date birthday;
	private DateEntity dateEntity = null;


	public BirthdayEntity(SyncEntity entity) throws IOException, DavAuthException, DavException, SyncException, VCardException, MimeDirParseException, MimeDirException
	{
		super(entity);
	}


	public BirthdayEntity(MimeDirEntity entity) throws IOException, VCardException, MimeDirException
	{
		if (!"BDAY".equals(entity.getName()))
		{
			throw new IOException("can not load contact");
		}
		DateEntity dateEntity = (DateEntity) entity;
		try
		{
			birthday = dateEntity.getDate();
		}
		catch (ParseException e)
		{
			// Callers must handle this unchecked exception, which the throws clause does not list;
			// the ParseException is not attached as its cause.
			throw new IllegalArgumentException("invalid birthday");
		}
		this.dateEntity = (DateEntity) entity;
	}


	@Override
	public final Date getBirthday()
	{
		return birthday;
	}


	@Override
	public final void copyFrom(SyncEntity entity)
	{
		// A null birthday from the source is ignored, so the stored date is kept and the entity
		// stays clean.
		Date d = ((SyncBirthday) entity).getBirthday();
		if (d != null)
		{
			birthday = d;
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
				// The old BDAY is replaced rather than updated, and the new one has an empty
				// group.
				if (dateEntity != null)
				{
					// remove old entities
					entity.removeEntity(dateEntity);
				}
				// create entities
				dateEntity = (DateEntity) VCard.createEntity("", "BDAY", birthday);
				entity.addEntity(dateEntity);
			}
			dirty = false;
			return true;
		}
		return false;
	}


	@Override
	protected final boolean isCompatible(SyncEntity entity)
	{
		return SyncBirthday.class.isInstance(entity);
	}


	@Override
	public final boolean isSameKind(SyncEntity value)
	{
		return SyncBirthday.class.isInstance(value) && ("org.dmfs.sync.entities.contacts.SyncBirthday".equals(value.getSyncType()));
	}


	@Override
	public final boolean isSameValue(SyncEntity value)
	{
		// The kind is a fixed string, so equality of the dates decides, and a null local birthday
		// never matches.
		return isSameKind(value) && birthday != null && birthday.equals(((SyncBirthday) value).getBirthday());
	}


	@Override
	public final String getSyncType()
	{
		return "org.dmfs.sync.entities.contacts.SyncBirthday";
	}

}
