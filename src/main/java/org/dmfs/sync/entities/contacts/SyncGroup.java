package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncGroup represents the NAME of a group belonging to a SyncContact.
 * 
 */

public interface SyncGroup extends SyncEntity
{
	/**
	 * Tag equals this interface's fully qualified name. The group name is a String.
	 */
	public final static String TAG = "org.dmfs.sync.entities.contacts.SyncGroup";


	/**
	 * get the GroupName
	 * 
	 * @return the GroupName as String
	 */
	public String getGroupName();

}
