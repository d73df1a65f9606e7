package org.dmfs.android.authenticator;

/**
 * Thrown when the credentials of an account can not be retrieved.
 */
public class AuthTokenException extends Exception
{
	private static final long serialVersionUID = 1L;


	public AuthTokenException(String message)
	{
		super(message);
	}
}
