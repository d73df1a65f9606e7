package org.dmfs.sync.entities.calendar;

import org.dmfs.sync.entities.SyncEntity;

/**

 * 
 *         A SyncAttendee represents an attendee belonging to a SyncEvent.
 * 
 *         The content of a received vEvent's ATTENDEE component.
 * 
 */

public interface SyncAttendee extends SyncEntity
{
	/**
	 * Fully qualified interface name, used as the tag. Status, type and relationship are returned
	 * as Integer rather than int, so callers must allow for null.
	 */
	public final static String TAG = "org.dmfs.sync.entities.calendar.SyncAttendee";


	/**
	 * get the name of this attendee.
	 * 
	 * @return
	 */
	public String getName();


	/**
	 * get the email of this attendee.
	 * 
	 * @return
	 */
	public String getEmail();


	/**
	 * get the status of this attendee.
	 * 
	 * @return
	 */
	public Integer getAttendeeStatus();


	/**
	 * get the type of this attendee.
	 * 
	 * @return
	 */
	public Integer getAttendeeType();


	/**
	 * get the relationsship of this attendee.
	 * 
	 * @return
	 */
	public Integer getAttendeeRelationship();

}
