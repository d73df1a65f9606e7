package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncEmail represents email of a SyncContact.
 * 
 */

public interface SyncEmail extends SyncEntity
{
	/**
	 * getType returns a primitive int and cannot be null. getCustomType is a separate free-text
	 * label.
	 */
	public final static String TAG = "org.dmfs.sync.entities.contacts.SyncEmail";


	/**
	 * get the email
	 * 
	 * @return email as String
	 */
	public String getEmail();


	/**
	 * get the Email custom
	 * 
	 * @return the custom string
	 */
	public String getCustomType();


	/**
	 * get the email type
	 * 
	 * @return type as int
	 */
	public int getType();

}
