package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncPhoto represents the photo of a ContactEntity.
 * 
 */

public interface SyncPhoto extends SyncEntity
{
	public final static String TAG = "org.dmfs.sync.entities.contacts.SyncPhoto";

	/**
	 * Digest algorithm name in the form MessageDigest.getInstance accepts. An MD5 digest is always
	 * 16 bytes long.
	 */
	public final static String IMAGE_DIGEST = "MD5";


	/**
	 * get the image URL
	 * 
	 * @return image filename
	 */
	public String getImageUrl();


	/**
	 * get the image data
	 * 
	 * @return array containing image data
	 */
	public byte[] getImageBytes();


	/**
	 * get the clip rectangle of the photo
	 * 
	 * @return the clip rectangle as String
	 */
	public String getClipRect();

}
