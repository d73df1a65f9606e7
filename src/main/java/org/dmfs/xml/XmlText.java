package org.dmfs.xml;

/**
 * A text node of an {@link XmlElement}.
 */
public final class XmlText
{
	final String text;


	public XmlText(String text)
	{
		this.text = text;
	}
}
