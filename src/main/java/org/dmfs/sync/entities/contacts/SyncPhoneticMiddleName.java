package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncPhoneticMiddleName represents how to speak the middle name of the contact
 * 
 */

public interface SyncPhoneticMiddleName extends SyncEntity
{
	/**
	 * Tag equals this interface's fully qualified name. The value is the spoken form of the middle
	 * name.
	 */
	public final static String TAG = "org.dmfs.sync.entities.contacts.SyncPhoneticMiddleName";


	/**
	 * get the SyncPhoneticMiddleName
	 * 
	 * @return the SyncPhoneticMiddleName as String
	 */
	public String getValue();

}
