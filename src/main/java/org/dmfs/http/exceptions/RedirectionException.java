package org.dmfs.http.exceptions;

import java.io.IOException;


/**
 * The server answered with a redirect (3xx) the request doesn't handle.
 */
public class RedirectionException extends IOException
{
	public RedirectionException(String message)
	{
		super(message);
	}


	public RedirectionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
