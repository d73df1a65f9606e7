package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncNote represents a Note belonging to a SyncContact.
 * 
 */

public interface SyncNote extends SyncEntity
{
	/**
	 * Tag equals this interface's fully qualified name. The note is a String.
	 */
	public final static String TAG = "org.dmfs.sync.entities.contacts.SyncNote";


	/**
	 * get the Note
	 * 
	 * @return the Note as String
	 */
	public String getNote();

}
