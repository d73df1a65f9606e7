package org.dmfs.http.exceptions;

import java.io.IOException;


/**
 * The HTTP exchange itself broke the protocol, e.g. the server sent a malformed response.
 */
public class ProtocolError extends IOException
{
	public ProtocolError(String message)
	{
		super(message);
	}


	public ProtocolError(String message, Throwable cause)
	{
		super(message, cause);
	}
}
