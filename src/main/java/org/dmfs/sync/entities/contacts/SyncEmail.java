package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncEmail represents email of a ContactEntity.
 * 
 */

public interface SyncEmail extends SyncEntity
{
	/**
	 * getType returns a primitive int and cannot be null. getLabel is a separate free-text
	 * label.
	 */
	public final static String TAG = "org.dmfs.sync.entities.contacts.SyncEmail";


	/**
	 * get the email
	 * 
	 * @return email as String
	 */
	public String getAddress();


	/**
	 * get the Email custom
	 * 
	 * @return the custom string
	 */
	public String getLabel();


	/**
	 * get the email type
	 * 
	 * @return type as int
	 */
	public int getType();

}
