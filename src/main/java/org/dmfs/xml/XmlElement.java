package org.dmfs.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


/**
 * An XML element with its attributes, child elements and text, to be written by an {@link XmlWriter}.
 */
public class XmlElement
{
	final QName name;

	/**
	 * The children, {@link XmlElement}s and {@link XmlText}s.
	 */
	final List<Object> children = new ArrayList<Object>(8);

	/**
	 * The attributes (without namespace) in the order they were added.
	 */
	final Map<String, String> attributes = new LinkedHashMap<String, String>(4);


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


	public XmlElement addAttribute(String name, String value)
	{
		attributes.put(name, value);
		return this;
	}
}
