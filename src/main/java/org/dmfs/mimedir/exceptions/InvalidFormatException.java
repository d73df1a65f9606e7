package org.dmfs.mimedir.exceptions;

/**
 * Exception that will be thrown if we encounter invalid data.
 * 
 */
public class InvalidFormatException extends MimeDirParseException
{

	private static final long serialVersionUID = -92876706410394321L;


	/**
	 * Leaves the message unset, so getMessage() returns null for exceptions built this way.
	 */
	public InvalidFormatException()
	{
		super(null);
	}


	public InvalidFormatException(String msg)
	{
		super(msg);
	}
}
