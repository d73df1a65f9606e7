/*
 * Wraps one contact-event data row of anniversary type, and mirrors the birthday entity apart from
 * the event type, the interface and the logging. The date comes from a cursor or from a
 * SyncAnniversary's getDate. It is parsed with ContactsManager.dateFormat, then with the fallback
 * patterns, then as a signed millisecond count. writeTo queues an insert, update or delete through
 * ContactEditor and writes the date back in the configured format. Both the birthday and the
 * anniversary entity use the same MIME type, and the event type decides which of the two
 * constructors accepts a row.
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
import org.dmfs.logging.Logger;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncAnniversary;

public class EventEntity extends DataEntity implements SyncAnniversary
{
	private final static String TAG = "org.dmfs.contacts.entity.EventEntity";
	private final static String DATE_FORMAT = "yyyy-MM-dd";
	public final static String MIMETYPE = "vnd.android.cursor.item/contact_event";
	/**
	 * These patterns are tried in order once the configured format fails. For example,
	 * "17.05.1990" fails "yyyy-MM-dd" and "yyyyMMdd" and is parsed by "dd.MM.yyyy".
	 */
	private static final String[] formats = { DATE_FORMAT, "yyyyMMdd", "dd.MM.yyyy","MM/dd/yyyy","--MM-dd","dd.MM.","yyyy-MM-dd HH:mm","yyyy-MM-dd HH:mmZ","yyyy-MM-dd HH:mm:ss.SSSZ" ,"yyyy-MM-dd'T'HH:mm:ss.SSSZ"   };
	/**
	 * Shared by all instances and by formatDate, so a pattern is applied before every parse or
	 * format. Its zone is set to UTC by the cursor constructor and by formatDate.
	 */
	private static final SimpleDateFormat sSimpleDateFormat = new SimpleDateFormat(DATE_FORMAT);

	private Date mAnniversary;


	public EventEntity(Cursor cursor) throws Exception
	{
		sSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}
		// A birthday or other event row throws here, so it is never loaded as an anniversary.
		if (cursor.getInt(cursor.getColumnIndex(Event.TYPE)) != Event.TYPE_ANNIVERSARY)
		{
			// not a anniversary
			throw new IOException("Type is not Anniversary");
		}
		
		id = cursor.getLong(cursor.getColumnIndex(Data._ID));
		// The raw column value is logged before parsing, so an unparseable value still shows up in
		// the log.
		Logger.v(TAG,"Create birthday from db " + cursor.getString(cursor.getColumnIndex(Event.START_DATE)));
		String format = ContactsManager.dateFormat;
		String date = cursor.getString(cursor.getColumnIndex(Event.START_DATE));
		
		try {
			// "long" means the column holds epoch milliseconds, not a pattern.
			if(format.equals("long")){
				mAnniversary = new Date(Long.parseLong(date));
			}else{
				sSimpleDateFormat.applyPattern(format);
	
				mAnniversary = sSimpleDateFormat.parse(date);
			}
		} catch (Exception e) {
			// This branch runs on any parse failure, including a null date or a null setting.
			mAnniversary = null;
			for (String format_try : formats) {
				sSimpleDateFormat.applyPattern(format_try);
				try {
					// break stops at the first pattern that parses, so earlier patterns take
					// precedence over later ones.
					mAnniversary = sSimpleDateFormat.parse(date);
					break;
				} catch (Exception e_2) {
					// ignore and try next one
				}
			}
			
			if (mAnniversary == null) {
				try {
					// A leading minus is accepted, so pre-1970 dates stored as negative
					// milliseconds still load. If the value fails both checks, mAnniversary stays
					// null.
					if(TextUtils.isDigitsOnly(date) || TextUtils.isDigitsOnly(date.substring(1)) && date.startsWith("-")){
						mAnniversary = new Date(Long.parseLong(date));
					}
				}catch (Exception e_2) {
					mAnniversary = null;
				}
			}
		}
		
		// A null mAnniversary means that no format or number matched, and the log says so.
		Logger.v(TAG,"Create Anniversary from db " + (mAnniversary == null ? "unknown date format" : mAnniversary.toString()));
		
	}


	public EventEntity(SyncEntity e) throws Exception
	{
		super(e);
		// This logs whatever mAnniversary holds once super(e) has returned.
		Logger.v(TAG,"Create Anniversary from entity " + (mAnniversary == null ? "unknown date" : mAnniversary.toString()));
	}


	@Override
	protected boolean accepts(SyncEntity entity)
	{
		return entity instanceof SyncAnniversary;
	}


	@Override
	public boolean writeTo(ContactEditor editor) throws IOException
	{
		if (!modified && !deleted)
		{
			// Returns false with no operation queued when nothing has changed.
			return false;
		}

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
				// The id -2 marks a new row that can't be updated, so the write is refused.
				throw new IOException("can not update new entry");
			}
			else
			{
				entityBuilder = editor.newDataUpdate(id);
			}
			entityBuilder.withValue(Data.MIMETYPE, MIMETYPE);
			// A null date reaches formatDate as is.
			entityBuilder.withValue(Event.START_DATE, formatDate(mAnniversary));
			entityBuilder.withValue(Event.TYPE, Event.TYPE_ANNIVERSARY);
			editor.registerBuilder(entityBuilder);
			modified = false;
		}
		return true;
	}
	
	private static String formatDate(Date anniversary) {
		String format = ContactsManager.dateFormat;
		if(format.equals("long")){
			// The value is written as milliseconds, the inverse of the "long" branch in the cursor
			// constructor.
			return Long.toString(anniversary.getTime());
		}else{
			// The zone is reset on every call because the formatter is static and shared, and this
			// static method can run without any constructor.
			sSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			sSimpleDateFormat.applyPattern(format);
			return (sSimpleDateFormat.format(anniversary));

		}
	}
	
	@Override
	public void copyFrom(SyncEntity entity)
	{
		Date anniversary = ((SyncAnniversary) entity).getDate();
		// A null date leaves the current value and the modified flag unchanged.
		if (anniversary != null)
		{
			mAnniversary = anniversary;
			modified = true;
		}
	}


	@Override
	public String getSyncType()
	{
		// This constant sync type puts all anniversaries in one kind, so isSameValue's date
		// comparison is what separates them.
		return "org.dmfs.sync.entities.contacts.SyncAnniversary";
	}


	@Override
	public boolean isSameKind(SyncEntity entity)
	{
		return accepts(entity) && getSyncType().equals(entity.getSyncType());
	}


	@Override
	public boolean isSameValue(SyncEntity entity)
	{
		// Equality needs a parsed date on this side, so an entity whose stored date couldn't be
		// parsed never counts as the same value.
		return isSameKind(entity) && mAnniversary != null && mAnniversary.equals(((SyncAnniversary) entity).getDate());
	}


	@Override
	public Date getDate()
	{
		return mAnniversary;
	}

}
