package org.dmfs.http.exceptions;

import java.io.IOException;


/**
 * The content of a response can't be handled, e.g. it has the wrong type or doesn't parse.
 */
public class ProtocolException extends IOException
{
	public ProtocolException(String message)
	{
		super(message);
	}


	public ProtocolException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
