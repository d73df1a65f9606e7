package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncPhone represents phone number of a ContactEntity.
 * 
 */

public interface SyncPhone extends SyncEntity
{
	/**
	 * getTypeCode returns a primitive int and cannot be null. getCustomType carries a separate
	 * free-text label string.
	 */
	public final static String TAG = "org.dmfs.sync.entities.contacts.SyncPhone";


	/**
	 * get the PhoneNumber
	 * 
	 * @return phone number as String
	 */
	public String getNumber();


	/**
	 * get the Phone custom
	 * 
	 * @return the custom string
	 */
	public String getCustomType();


	/**
	 * get the phone type
	 * 
	 * @return type as int
	 */
	public int getTypeCode();

}
