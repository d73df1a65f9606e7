package org.dmfs.http.exceptions;

import java.io.IOException;


/**
 * The server answered with a status the request has no handler for.
 */
public class UnexpectedStatusException extends IOException
{
	public UnexpectedStatusException(String message)
	{
		super(message);
	}


	public UnexpectedStatusException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
