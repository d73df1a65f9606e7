package org.dmfs.requests.errors;

/**
 * Thrown when the response could not be parsed.
 */
public class ParsingException extends Exception
{
	public ParsingException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
