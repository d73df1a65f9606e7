package org.dmfs.sync.entities.contacts;

import java.util.Date;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncAnniversary represents anniversary of a contact belonging to a ContactEntity.
 * 
 */

public interface SyncAnniversary extends SyncEntity
{
	/**
	 * Tag equals this interface's fully qualified name. getDate returns a java.util.Date,
	 * which is mutable.
	 */
	public final static String TAG = "org.dmfs.sync.entities.contacts.SyncAnniversary";


	/**
	 * get the Anniversary
	 * 
	 * @return the Anniversary as Date object
	 */
	public Date getDate();

}
