/*
 * Turns an element's joined text into its value and writes a value back as text via toString.
 * IntegerValueType and UriValueType replace only the parsing.
 */
package org.dmfs.xml.types;

import java.io.IOException;

import org.dmfs.xml.Property;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.parser.ParseException;
import org.dmfs.xml.writer.ElementWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;


/**
 * The text of an element as a String.
 */
public class StringValueType extends AbstractValueType
{
	public final static StringValueType INSTANCE = new StringValueType();


	@Override
	public Object parseValue(Object oldValue, String xmlContent, ParseContext context) throws ParseException
	{
		// The text is not trimmed, and an element without text yields an empty string rather than
		// null.
		return xmlContent;
	}


	@Override
	public void writeValue(Property property, Object value, ElementWriter elementWriter, WriteContext context) throws IOException, WriteException
	{
		if (value != null)
		{
			elementWriter.writeText(value.toString(), context);
		}
	}
}
