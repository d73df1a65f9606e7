package org.dmfs.xml.parser;

/**
 * Thrown when XML does not have the structure the {@link org.dmfs.xml.Property}s expect.
 */
public class ParseException extends Exception
{
	private static final long serialVersionUID = 1L;


	public ParseException(String message)
	{
		super(message);
	}


	public ParseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
