package org.dmfs.requests.errors;

/**
 * Thrown when a value of the response could not be converted.
 */
public class ConversionException extends Exception
{
	public ConversionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
