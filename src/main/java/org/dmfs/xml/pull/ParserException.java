package org.dmfs.xml.pull;

/**
 * Thrown when an XML document does not have the form its descriptors expect.
 */
public class ParserException extends Exception
{
	private static final long serialVersionUID = 1L;


	public ParserException(String message)
	{
		super(message);
	}
}
