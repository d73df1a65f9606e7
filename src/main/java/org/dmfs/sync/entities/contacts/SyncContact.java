package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncContact represents a contact/group. Technically a contact/group consists of more items, like phone numbers, email, a photo...
 * 
 *         The content of a received vContact.
 * 
 */

public interface SyncContact extends SyncEntity
{
	public final static String TAG = "org.dmfs.sync.entities.SyncContact";


	/**
	 * Per SyncEntity, relations must be reflected in the tag. A contact's tag must therefore
	 * change when any entity from getContactEntities changes, such as a phone or email.
	 */
	public String getEntityTag();


	/**
	 * get the UID used to identify the contact on the server side
	 * 
	 * @return unique identifier
	 */
	public String getUID();


	/**
	 * ask if this contact is a group.
	 * 
	 * @return true if contact is a group. otherwise false
	 * @throws Exception
	 *             is thrown if implementation decides not to provide
	 */
	public boolean isGroup() throws Exception;


	/**
	 * get the group type if this contact is a group.
	 * 
	 * @return group type
	 */
	public String getGroupType();


	/**
	 * returns SyncEntity array that contains contact entities (phones, mails...) or null
	 * 
	 * @return SyncEntity array that contains contact entities or null
	 * @throws Exception
	 *             is thrown if implementation decides not to provide
	 */
	public SyncEntity[] getContactEntities() throws Exception;

}
