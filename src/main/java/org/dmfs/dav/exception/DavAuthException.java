package org.dmfs.dav.exception;

/**
 * Thrown when the DAV client refuses to send a request it may not send: {@link org.dmfs.dav.DavClient#execute(org.dmfs.dav.methods.DavRequest)} throws it
 * for a write request while the client is set to read only. The request never reaches the server.
 */
public class DavAuthException
	extends Exception
{
	public DavAuthException(String message)
	{
		super(message);
	}
}
