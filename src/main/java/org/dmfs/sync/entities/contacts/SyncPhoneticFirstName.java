package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncPhoneticFirstName represents how to speak the first name of the contact
 * 
 */

public interface SyncPhoneticFirstName extends SyncEntity
{
	/**
	 * Tag equals this interface's fully qualified name. The value is the spoken form of the first
	 * name.
	 */
	public final static String TAG = "org.dmfs.sync.entities.contacts.SyncPhoneticFirstName";


	/**
	 * get the phoneticFirstName
	 * 
	 * @return the phoneticFirstName as String
	 */
	public String getPhoneticFirstName();

}
