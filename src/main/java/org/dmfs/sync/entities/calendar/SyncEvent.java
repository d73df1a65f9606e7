package org.dmfs.sync.entities.calendar;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncEvent represents an event.
 * 
 *         The content of a received vEvent.
 * 
 */

public interface SyncEvent extends SyncEntity
{
	public final static String TAG = "org.dmfs.sync.entities.calendar.SyncEvent";


	/**
	 * Same contract as SyncEntity.getEntityTag: the tag must change whenever the event data
	 * changes, and is null if unavailable.
	 */
	public String getEntityTag();


	/**
	 * get the original event if this event is an exception.
	 */
	public String getOriginalEvent();


	/**
	 * ask if this event is an exception.
	 * 
	 * @return true if event is an exception. otherwise false
	 * @throws Exception
	 *             is thrown if implementation decides not to provide
	 */
	public boolean isException() throws Exception;

}
