package org.dmfs.sync.entities.calendar;

import java.util.Set;

import org.dmfs.sync.entities.SyncEntity;

/**

 * 
 *         This interface describes a SyncCalendarEntity entity. It extends the SyncEntity interface and adds entity specific method only.
 * 
 */

public interface SyncCalendarEntity extends SyncEntity
{
	public final static String TAG = "org.dmfs.sync.entities.calendar.SyncCalendarEntity";


	/**
	 * Elements are typed only as SyncEntity. As a Set, it holds no duplicates under the elements'
	 * equals.
	 */
	public Set<SyncEntity> getEventEntities() throws Exception;


	public String getEntityTag();

}
