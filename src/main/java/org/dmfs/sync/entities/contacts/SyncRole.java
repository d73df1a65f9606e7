package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncRole represents Role of a contact in an organization belonging to a ContactEntity.
 * 
 */

public interface SyncRole extends SyncEntity
{
	/**
	 * This is the role within an organization. The organization itself is a separate
	 * OrganizationData entity.
	 */
	public final static String TAG = "org.dmfs.sync.entities.contacts.SyncRole";


	/**
	 * get the Role
	 * 
	 * @return the Role as String
	 */
	public String getRole();

}
