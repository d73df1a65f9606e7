package org.dmfs.dav.multistatus;

/**
 * Listener for parsed responses.
 * 
 */
public interface ResponseListener
{
	/**
	 * @param response the found response.
	 */
	public boolean gotResponse(DavResponse response);
}
