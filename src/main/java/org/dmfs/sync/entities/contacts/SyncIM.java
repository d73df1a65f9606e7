package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncIM represents an IM of a SyncContact.
 * 
 */

public interface SyncIM extends SyncEntity
{
	/**
	 * getIMType is the IM protocol, as in CommonDataKinds.Im.PROTOCOL_*. getType is a separate
	 * value, and the two must not be mixed.
	 */
	public final static String TAG = "org.dmfs.sync.entities.contacts.SyncIM";


	/**
	 * get the Address
	 * 
	 * @return the IM address as String
	 */
	public String getAddr();


	/**
	 * get the Protocol of IM
	 * 
	 * @return Protocol of the IM as integer like CommonDataKinds.Im.PROTOCOL_MSN
	 */
	public int getIMType();


	/**
	 * get the Custom label of IM
	 * 
	 * @return the custom label
	 */
	public String getCustom();


	/**
	 * get the Type of the IM
	 * 
	 * @return type as int
	 */
	public int getType();

}
