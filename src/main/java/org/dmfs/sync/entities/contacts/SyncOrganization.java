package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncOrganization represents organization of a SyncContact.
 * 
 */

public interface SyncOrganization extends SyncEntity
{
	/**
	 * Company and department are read separately. A contact's role and title are other entity
	 * types.
	 */
	public final static String TAG = "org.dmfs.sync.entities.contacts.SyncOrganization";


	/**
	 * get the Organization
	 * 
	 * @return the Organization as String
	 */
	public String getCompany();


	/**
	 * get the Department of the Organization
	 * 
	 * @return the Department name as String
	 */
	public String getDepartment();

}
