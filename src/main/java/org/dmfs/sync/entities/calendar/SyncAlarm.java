package org.dmfs.sync.entities.calendar;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncAlarm represents an alarm belonging to a SyncEvent.
 * 
 *         The content of a received vEvent's VALARM component.
 * 
 */

public interface SyncAlarm extends SyncEntity
{
	/**
	 * Same contract as SyncEntity.getEntityTag: the tag must change whenever the alarm data
	 * changes, and is null if unavailable.
	 */
	public final static String TAG = "org.dmfs.sync.entities.calendar.SyncAlarm";


	public String getEntityTag();


	/**
	 * the method of this alarm, see CalendarContract.Reminders
	 * 
	 * @return
	 */
	public int getMethod();


	/**
	 * get the alarm's minutes
	 * 
	 * @return
	 */
	public int getMinutes();

}
