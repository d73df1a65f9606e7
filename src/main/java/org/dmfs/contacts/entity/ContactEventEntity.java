/*
 * Wraps one contact-event data row of birthday type. The row's start date is parsed from a cursor,
 * or copied from a SyncBirthday, and writeTo queues an insert, update or delete through
 * ContactEditor. Dates are read and written with the pattern in ContactsManager.dateFormat, or as
 * epoch milliseconds when that setting is "long". A cursor value that doesn't fit that setting is
 * tried against a fixed list of patterns and then as a signed number. One static SimpleDateFormat
 * serves every instance and formatDate, so each parse or format applies its pattern first. The
 * inherited modified and deleted flags decide whether writeTo queues anything, and writeTo clears
 * them once it has.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.contacts.ContactsManager;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncBirthday;

public class ContactEventEntity extends DataEntity implements SyncBirthday
{
	private final static String TAG = "org.dmfs.contacts.entity.ContactEventEntity";
	private final static String DATE_FORMAT = "yyyy-MM-dd";
	public final static String MIMETYPE = "vnd.android.cursor.item/contact_event";
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	/**
	 * These patterns are tried in order when the configured format fails, and the first that
	 * parses wins. Parsing only needs a leading match, so "1990-05-17 10:30" already succeeds with
	 * "yyyy-MM-dd" and its time is dropped.
	 */
	private static final String[] formats = { DATE_FORMAT, "yyyyMMdd", "dd.MM.yyyy","MM/dd/yyyy","--MM-dd","dd.MM.","yyyy-MM-dd HH:mm","yyyy-MM-dd HH:mmZ","yyyy-MM-dd HH:mm:ss.SSSZ" ,"yyyy-MM-dd'T'HH:mm:ss.SSSZ"   };
	private static final SimpleDateFormat sSimpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
	private Date mBirthday;


	public ContactEventEntity(Cursor cursor) throws Exception
	{
		// The zone is UTC so that a date-only value such as "1990-05-17" becomes midnight UTC,
		// whatever the device zone is.
		sSimpleDateFormat.setTimeZone(UTC);

		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}
		// A contact event of any other type is refused with an exception, so the caller gets no
		// entity for it.
		if (cursor.getInt(cursor.getColumnIndex(Event.TYPE)) != Event.TYPE_BIRTHDAY)
		{
			// not a birthday
			throw new IOException("Type is not Birthday");
		}
		
		id = cursor.getLong(cursor.getColumnIndex(Data._ID));

		String format = ContactsManager.dateFormat;
		String date = cursor.getString(cursor.getColumnIndex(Event.START_DATE));
		
		try {
			// With "long" the column holds epoch milliseconds, for example "0" for 1970-01-01 UTC.
			if(format.equals("long")){
				mBirthday = new Date(Long.parseLong(date));
			}else{
				sSimpleDateFormat.applyPattern(format);
	
				mBirthday = sSimpleDateFormat.parse(date);
			}
		} catch (Exception e) {
			// Any failure lands here, whether from parseLong, a bad pattern, a null date or a date
			// that doesn't match the pattern.
			mBirthday = null;
			for (String format_try : formats) {
				sSimpleDateFormat.applyPattern(format_try);
				try {
					// The loop breaks on the first success, so mBirthday stays null only if every
					// pattern threw.
					mBirthday = sSimpleDateFormat.parse(date);
					break;
				} catch (Exception e_2) {
					// ignore and try next one
				}
			}
			
			if (mBirthday == null) {
				try {
					// The && binds tighter than ||, so this accepts plain digits, or a leading "-"
					// followed by digits, such as "-86400000" for one day before the epoch. A null
					// date throws inside isDigitsOnly and is caught below.
					if(TextUtils.isDigitsOnly(date) || TextUtils.isDigitsOnly(date.substring(1)) && date.startsWith("-")){
						mBirthday = new Date(Long.parseLong(date));
					}
				}catch (Exception e_2) {
					mBirthday = null;
				}
			}
		}
		
	}


	public ContactEventEntity(SyncEntity e) throws Exception
	{
		super(e);
	}


	@Override
	protected boolean accepts(SyncEntity entity)
	{
		return SyncBirthday.class.isInstance(entity);
	}


	@Override
	public boolean writeTo(ContactEditor editor) throws IOException
	{
		// With nothing pending it returns false, so no operation is queued.
		if (!modified && !deleted)
		{
			return false;
		}

		// A delete takes precedence over a pending modification, and both flags are cleared.
		if (deleted)
		{
			editor.deleteDataRow(id);
			deleted = false;
			modified = false;
		}
		else
		{
			ContentProviderOperation.Builder entityBuilder;
			// -1 marks a new row, -2 a new row that can't be updated
			if (id == -1L)
			{
				entityBuilder = editor.newDataInsert();
			}
			else if (id == -2L)
			{
				throw new IOException("can not update new entry");
			}
			else
			{
				entityBuilder = editor.newDataUpdate(id);
			}
			entityBuilder.withValue(Data.MIMETYPE, MIMETYPE);
			// The date is written in the current ContactsManager.dateFormat, so a later read with
			// the same setting parses it directly.
			entityBuilder.withValue(Event.START_DATE, formatDate(mBirthday));
			entityBuilder.withValue(Event.TYPE, Event.TYPE_BIRTHDAY);
			editor.registerBuilder(entityBuilder);
			modified = false;
		}
		return true;
	}
	
	private static String formatDate(Date birthday) {
		String format = ContactsManager.dateFormat;
		if(format.equals("long")){
			return Long.toString(birthday.getTime());
		}else{
			// The zone is set again here because the static formatter is shared, and formatDate is
			// static and may run before any cursor constructor has set it.
			sSimpleDateFormat.setTimeZone(UTC);
			sSimpleDateFormat.applyPattern(format);
		
			return (sSimpleDateFormat.format(birthday));

		}
	}


	@Override
	public void copyFrom(SyncEntity entity)
	{
		Date birthday = ((SyncBirthday) entity).getBirthday();
		// A null birthday is ignored: the old date is kept and the row isn't marked modified.
		if (birthday != null)
		{
			mBirthday = birthday;
			modified = true;
		}
	}


	@Override
	public String getSyncType()
	{
		return "org.dmfs.sync.entities.contacts.SyncBirthday";
	}


	@Override
	public boolean isSameKind(SyncEntity entity)
	{
		// The sync type is the same for every birthday, so any two birthdays are the same kind and
		// only isSameValue tells them apart.
		return accepts(entity) && getSyncType().equals(entity.getSyncType());
	}


	@Override
	public boolean isSameValue(SyncEntity entity)
	{
		// The result is false whenever this entity has no parsed date, even if the other date is
		// null too.
		return isSameKind(entity) && mBirthday != null && mBirthday.equals(((SyncBirthday) entity).getBirthday());
	}


	@Override
	public Date getBirthday()
	{
		return mBirthday;
	}
}
