package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncPostal represents postal of a SyncContact.
 * 
 */

public interface SyncPostal extends SyncEntity
{
	/**
	 * The address is split into PO box, extended address, street, city, region, zip code and
	 * country. These are String fields, so any part may be null. getType is a primitive int.
	 */
	public final static String TAG = "org.dmfs.sync.entities.contacts.SyncPostal";


	/**
	 * get the PoBox
	 * 
	 * @return Post Office Box as String
	 */
	public String getPoBox();


	/**
	 * get the ExtendedAddress
	 * 
	 * @return the ExtendedAddress, like apartment, mailbox or room
	 */
	public String getExtAddr();


	/**
	 * get the Street
	 * 
	 * @return the Street name
	 */
	public String getStreet();


	/**
	 * get the city
	 * 
	 * @return city as String
	 */
	public String getCity();


	/**
	 * get the Region
	 * 
	 * @return state/region/province
	 */
	public String getRegion();


	/**
	 * get the zipcode
	 * 
	 * @return ZipCode as String
	 */
	public String getZipCode();


	/**
	 * get the Country
	 * 
	 * @return Country as String
	 */
	public String getCountry();


	/**
	 * get the Postal Custom
	 * 
	 * @return the custom string
	 */
	public String getCustomType();


	/**
	 * get the Postal type
	 * 
	 * @return type as int
	 */
	public int getType();

}
