package org.dmfs.requests.errors;

/**
 * Thrown when the server refused the credentials.
 */
public class AuthorizationException extends Exception
{
	public AuthorizationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
