package org.dmfs.requests.errors;

/**
 * Thrown when the resource does not exist.
 */
public class NotFoundException extends Exception
{
	public NotFoundException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
