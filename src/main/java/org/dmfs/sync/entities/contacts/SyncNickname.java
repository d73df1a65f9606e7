package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncNickname represents nickname of a SyncContact or NAME of a group.
 * 
 */

public interface SyncNickname extends SyncEntity
{
	/**
	 * Tag equals this interface's fully qualified name. The nickname is a String.
	 */
	public final static String TAG = "org.dmfs.sync.entities.contacts.SyncNickname";


	/**
	 * get the Nickname
	 * 
	 * @return the NickName as String
	 */
	public String getNickname();

}
