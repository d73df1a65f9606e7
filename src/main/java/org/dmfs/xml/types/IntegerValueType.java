/*
 * Parses an element's text as an Integer and ignores the value built up so far; writing uses
 * StringValueType's toString text.
 */
package org.dmfs.xml.types;

import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.parser.ParseException;


/**
 * The text of an element as an {@link Integer}.
 */
public final class IntegerValueType extends StringValueType
{
	public final static IntegerValueType INSTANCE = new IntegerValueType();


	@Override
	public Object parseValue(Object oldValue, String xmlContent, ParseContext context) throws ParseException
	{
		try
		{
			// Surrounding whitespace is trimmed, so the text " 42\n" yields 42.
			return Integer.valueOf(xmlContent.trim());
		}
		catch (NumberFormatException e)
		{
			throw new ParseException("invalid number " + xmlContent, e);
		}
	}
}
