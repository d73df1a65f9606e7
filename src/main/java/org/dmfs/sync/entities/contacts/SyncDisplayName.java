package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncDisplayName represents the DisplayName of a contact or the name of a group belonging to a ContactEntity.
 * 
 */

public interface SyncDisplayName extends SyncEntity
{
	/**
	 * Tag string for this entity type. The same type holds both a contact's display name and a
	 * group's name.
	 */
	public final static String TAG = "org.dmfs.sync.entities.contacts.SyncDisplayName";


	/**
	 * get the DisplayName
	 * 
	 * @return the DisplayName as String
	 */
	public String getDisplayName();

}
