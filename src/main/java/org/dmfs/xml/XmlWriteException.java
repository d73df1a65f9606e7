package org.dmfs.xml;

/**
 * Thrown by {@link XmlWriter} when a document can not be written.
 */
public class XmlWriteException extends XmlException
{
	private static final long serialVersionUID = 1L;


	public XmlWriteException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
