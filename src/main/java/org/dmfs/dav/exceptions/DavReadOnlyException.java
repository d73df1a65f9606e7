package org.dmfs.dav.exceptions;

/**
 * Exception thrown when modifying requests fail because the url is marked as read only.
 * 
 */

public class DavReadOnlyException extends Exception {

	/**
	 * A fixed serialVersionUID keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = -9146321580692630309L;

	public DavReadOnlyException(String message) {
		super(message);
	}

}
