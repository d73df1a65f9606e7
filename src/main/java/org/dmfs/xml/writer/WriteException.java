package org.dmfs.xml.writer;

/**
 * Thrown when a value can not be written.
 */
public class WriteException extends Exception
{
	private static final long serialVersionUID = 1L;


	public WriteException(String message)
	{
		super(message);
	}
}
