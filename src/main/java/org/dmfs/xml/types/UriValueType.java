/*
 * Parses an element's trimmed text as a java.net.URI and fails with ParseException on bad syntax;
 * writing uses the inherited toString text.
 */
package org.dmfs.xml.types;

import java.net.URI;
import java.net.URISyntaxException;

import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.parser.ParseException;


/**
 * The text of an element as a {@link URI}.
 */
public final class UriValueType extends StringValueType
{
	public final static UriValueType INSTANCE = new UriValueType();


	@Override
	public Object parseValue(Object oldValue, String xmlContent, ParseContext context) throws ParseException
	{
		try
		{
			// Trimming lets text with surrounding whitespace or line breaks still parse.
			return new URI(xmlContent.trim());
		}
		catch (URISyntaxException e)
		{
			throw new ParseException("invalid URI " + xmlContent, e);
		}
	}
}
