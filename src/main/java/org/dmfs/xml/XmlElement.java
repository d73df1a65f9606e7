package org.dmfs.xml;

import java.util.ArrayList;
import java.util.List;


/**
 * An XML element with its child elements and text, to be written by an {@link XmlWriter}.
 */
public final class XmlElement
{
	final QName name;

	/**
	 * The children, {@link XmlElement}s and {@link XmlText}s.
	 */
	final List<Object> children = new ArrayList<Object>(8);


	public XmlElement(String namespace, String name)
	{
		this.name = QName.get(namespace, name);
	}


	public XmlElement addChild(XmlElement child)
	{
		children.add(child);
		return this;
	}


	public XmlElement addChild(XmlText child)
	{
		children.add(child);
		return this;
	}
}
