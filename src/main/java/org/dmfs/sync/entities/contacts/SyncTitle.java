package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncTitle represents Title of a contact belonging to a ContactEntity.
 * 
 */

public interface SyncTitle extends SyncEntity
{
	/**
	 * Tag equals this interface's fully qualified name. The title is a String.
	 */
	public final static String TAG = "org.dmfs.sync.entities.contacts.SyncTitle";


	/**
	 * get the title
	 * 
	 * @return the Title as string
	 */
	public String getTitle();

}
