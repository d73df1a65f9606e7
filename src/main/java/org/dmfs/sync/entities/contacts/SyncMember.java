package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncMember represents a member of a group belonging to a SyncContact.
 * 
 */

public interface SyncMember extends SyncEntity
{
	/**
	 * A member is referenced by a UID string, not by a nested entity.
	 */
	public final static String TAG = "org.dmfs.sync.entities.contacts.SyncMember";


	/**
	 * get the MemberUid
	 * 
	 * @return the MemberUid as String
	 */
	public String getMemberUid();

}
