package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**

 * 
 *         A SyncStructuredName represents the structured name of a contact belonging to a SyncContact.
 * 
 */

public interface SyncStructuredName extends SyncEntity
{
	/**
	 * The name is split into first, middle and last name plus prefix and suffix. The spoken forms
	 * are separate SyncPhonetic*Name entities.
	 */
	public final static String TAG = "org.dmfs.sync.entities.SyncStructuredName";


	/**
	 * get the first name
	 * 
	 * @return first name as string
	 */
	public String getFirstName();


	/**
	 * get the last name
	 * 
	 * @return last name as string
	 */
	public String getLastName();


	/**
	 * get the middle name
	 * 
	 * @return middle name as string
	 */
	public String getMiddleName();


	/**
	 * get the prefix
	 * 
	 * @return prefix as string
	 */
	public String getPrefix();


	/**
	 * get the suffix
	 * 
	 * @return suffix as string
	 */
	public String getSuffix();

}
