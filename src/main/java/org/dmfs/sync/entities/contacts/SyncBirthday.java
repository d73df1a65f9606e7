package org.dmfs.sync.entities.contacts;

import java.util.Date;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncBirthday represents birthday of a contact belonging to a ContactEntity.
 * 
 */

public interface SyncBirthday extends SyncEntity
{
	/**
	 * Tag equals this interface's fully qualified name. getBirthday returns a mutable
	 * java.util.Date.
	 */
	public final static String TAG = "org.dmfs.sync.entities.contacts.SyncBirthday";


	/**
	 * get the Birthday
	 * 
	 * @return the Birthday as Date object
	 */
	public Date getBirthday();

}
