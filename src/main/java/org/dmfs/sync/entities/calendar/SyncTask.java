package org.dmfs.sync.entities.calendar;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncTask represents an event.
 * 
 *         The content of a received vEvent.
 * 
 */

public interface SyncTask extends SyncEntity
{
	public final static String TAG = "org.dmfs.sync.entities.calendar.SyncTask";


	/**
	 * Unlike SyncEvent.isException, isException here declares no checked exception, so callers
	 * need no handler for it.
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
	 */
	public boolean isException();

}
