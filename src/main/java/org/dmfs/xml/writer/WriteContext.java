package org.dmfs.xml.writer;

import org.dmfs.xml.XmlContext;


/**
 * The state of one serialization.
 */
public class WriteContext
{
	/**
	 * The {@link XmlContext} of the written properties or <code>null</code>.
	 */
	public final XmlContext xmlContext;


	public WriteContext()
	{
		this(null);
	}


	public WriteContext(XmlContext xmlContext)
	{
		this.xmlContext = xmlContext;
	}
}
