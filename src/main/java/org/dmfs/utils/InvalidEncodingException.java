package org.dmfs.utils;

/**
 * Thrown when an encoded value (like quoted-printable text) is malformed.
 */
public class InvalidEncodingException
	extends Exception
{
	private static final long serialVersionUID = 1L;


	public InvalidEncodingException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
