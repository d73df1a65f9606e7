package org.dmfs.xml;

/**
 * An error while building an XML document.
 */
public class XmlException extends Exception
{
	private static final long serialVersionUID = 1L;


	public XmlException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
