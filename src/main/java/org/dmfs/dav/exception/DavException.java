/*
 * Checked exception for DAV failures, optionally carrying a message and the underlying cause.
 */
package org.dmfs.dav.exception;

public final class DavException
	extends Exception
{
	public DavException()
	{
		super();
	}


	public DavException(String details, Throwable sourceException)
	{
		super(details, sourceException);
	}
}
