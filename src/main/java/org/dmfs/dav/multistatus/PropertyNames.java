/*
 * Defines the DAV: namespace elements that the XML parser and writer use to read and write WebDAV
 * multistatus, propfind and propertyupdate bodies. Each one is a Property that pairs a qualified
 * name with the value type that parses and writes its content. Static fields initialize in textual
 * order, so a type or property must be declared above any field that uses it.
 */
package org.dmfs.dav.multistatus;

import java.io.IOException;

import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.parser.ParseException;
import org.dmfs.xml.types.AbstractValueType;
import org.dmfs.xml.types.ElementValueType;
import org.dmfs.xml.types.MapValueType;
import org.dmfs.xml.types.NameValueType;
import org.dmfs.xml.types.StringValueType;
import org.dmfs.xml.types.UriValueType;
import org.dmfs.xml.writer.ElementWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;


/**
 * The elements of WebDAV requests and multi-status responses (RFC 4918).
 */
public final class PropertyNames
{
	/**
	 * Parses the status line in a <code>status</code> element into an {@link Integer}.
	 */
	private final static AbstractValueType statusType = new AbstractValueType()
	{
		// Takes the second whitespace-separated token of the status line, so "HTTP/1.1 207
		// Multi-Status" gives 207.
		@Override
		public Object parseValue(Object oldValue, String xmlContent, ParseContext context) throws ParseException
		{
			// "HTTP/1.1 200 OK"
			String[] parts = xmlContent.trim().split("\\s+");
			try
			{
				// A line with only one token fails with an index error, and a non-numeric code
				// fails with a number format error; both are RuntimeExceptions and become a
				// ParseException.
				return Integer.valueOf(parts[1]);
			}
			catch (RuntimeException e)
			{
				throw new ParseException("invalid status " + xmlContent, e);
			}
		}


		// Writes only the protocol and the code, with no reason phrase: 404 becomes "HTTP/1.1
		// 404", which parseValue reads back as 404.
		@Override
		public void writeValue(Property property, Object value, ElementWriter elementWriter, WriteContext context) throws IOException, WriteException
		{
			elementWriter.writeText("HTTP/1.1 " + value, context);
		}
	};

	public final static Property href = Property.create(QName.get("DAV:", "href"), UriValueType.INSTANCE);

	/**
	 * Needs statusType to be declared above it, otherwise this property would be created with a
	 * null type.
	 */
	public final static Property status = Property.create(QName.get("DAV:", "status"), statusType);

	public final static Property description = Property.create(QName.get("DAV:", "responsedescription"), StringValueType.INSTANCE);

	public final static Property error = Property.create(QName.get("DAV:", "error"), ReusableHandlerValue.factory);

	public final static Property prop = Property.create(QName.get("DAV:", "prop"), new MapValueType());

	public final static Property propstat = Property.create(QName.get("DAV:", "propstat"), PropStat.factory);

	public final static Property response = Property.create(QName.get("DAV:", "response"), Response.factory);

	public final static Property multistatus = Property.create(QName.get("DAV:", "multistatus"), MultiStatus.factory);

	public final static Property propname = Property.create(QName.get("DAV:", "propname"), NameValueType.INSTANCE);

	public final static Property allprop = Property.create(QName.get("DAV:", "allprop"), NameValueType.INSTANCE);

	public final static Property include = Property.create(QName.get("DAV:", "include"), new MapValueType());

	public final static Property propfind = Property.create(QName.get("DAV:", "propfind"), PropFind.factory);

	/**
	 * Set and remove both wrap prop, so prop has to be initialized above them.
	 */
	public final static Property set = Property.create(QName.get("DAV:", "set"), new ElementValueType(prop));

	public final static Property remove = Property.create(QName.get("DAV:", "remove"), new ElementValueType(prop));

	public final static Property propertyupdate = Property.create(QName.get("DAV:", "propertyupdate"), PropertyUpdate.factory);
}
