package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncRelation represents related name of a SyncContact.
 * 
 */

public interface SyncRelation extends SyncEntity
{
	/**
	 * A related person is held only as a name string, together with an int type and a custom
	 * label.
	 */
	public final static String TAG = "org.dmfs.sync.entities.contacts.SyncRelatedName";


	/**
	 * get the name
	 * 
	 * @return the Name as String
	 */
	public String getName();


	/**
	 * get the Custom type of the related name
	 * 
	 * @return string of the custom label
	 */
	public String getCustomType();


	/**
	 * get the RelatedName type
	 * 
	 * @return type as int
	 */
	public int getType();

}
