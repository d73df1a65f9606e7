/*
 * Turns a handler element into a HandlerConfig. Its class child names a DiscoveryHandler
 * implementation, which is loaded by name and created through its no-argument constructor.
 */
package org.dmfs.android.asd.handler;

import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.parser.ParseException;
import org.dmfs.xml.types.AbstractValueType;


/**
 * The elements of a handler list.
 */
public final class HandlerSchema
{
	/**
	 * A <code>handler</code> element naming its {@link DiscoveryHandler} class: a {@link HandlerConfig}.
	 */
	public final static Property DESCRIPTOR = new Property(QName.get("handler"), new AbstractValueType()
	{
		@Override
		public Object parseChildElement(Property property, Object oldValue, QName elementName, String xmlContent, ParseContext context)
			throws ParseException
		{
			// Other children are ignored, and the value built so far is passed back unchanged.
			if (!"class".equals(elementName.name))
			{
				return oldValue;
			}
			try
			{
				return new HandlerConfig((DiscoveryHandler) Class.forName(xmlContent).newInstance());
			}
			catch (Exception e)
			{
				// A missing class, no usable constructor or a class that is not a DiscoveryHandler
				// all end here as a ParseException naming the class.
				throw new ParseException("can't create handler " + xmlContent, e);
			}
		}
	});


	private HandlerSchema()
	{
	}
}
