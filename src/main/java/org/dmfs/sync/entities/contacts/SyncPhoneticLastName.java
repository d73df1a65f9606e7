package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncPhoneticLastName represents how to speak the last name of the contact
 * 
 */

public interface SyncPhoneticLastName extends SyncEntity
{
	/**
	 * Tag equals this interface's fully qualified name. The value is the spoken form of the last
	 * name.
	 */
	public final static String TAG = "org.dmfs.sync.entities.contacts.SyncPhoneticLastName";


	/**
	 * get the phoneticLastName
	 * 
	 * @return the phoneticLastName as String
	 */
	public String getPhoneticLastName();

}
