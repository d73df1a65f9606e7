package org.dmfs.dav.exception;

/**
 * Thrown when the server answers a DAV request with an HTTP error status that leaves the caller nothing to work on, e.g. by
 * {@link org.dmfs.dav.CardDavClient} when the server does not find the address book. It carries only a message.
 */
public class DavHttpException
	extends Exception
{
	public DavHttpException(String message)
	{
		super(message);
	}
}
