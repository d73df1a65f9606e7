package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncUrl represents Url of a contact or business belonging to a ContactEntity.
 * 
 */

public interface SyncUrl extends SyncEntity
{
	/**
	 * getTypeCode returns a primitive int and cannot be null. getCustomType carries a separate
	 * free-text label string.
	 */
	public final static String TAG = "org.dmfs.sync.entities.contacts.SyncUrl";


	/**
	 * get the Url
	 * 
	 * @return the Url as string
	 */
	public String getUrl();


	/**
	 * get the Url Custom
	 * 
	 * @return the custom string
	 */
	public String getCustomType();


	/**
	 * get the Url type
	 * 
	 * @return type as int
	 */
	public int getTypeCode();

}
