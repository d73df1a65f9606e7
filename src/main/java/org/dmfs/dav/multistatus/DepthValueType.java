/*
 * Converts between the text of a depth element and a Depth value. Parsing delegates to Depth.parse
 * and writing to Depth.toString, so both directions use whatever notation Depth defines.
 */
package org.dmfs.dav.multistatus;

import java.io.IOException;

import org.dmfs.xml.Property;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.parser.ParseException;
import org.dmfs.xml.types.AbstractValueType;
import org.dmfs.xml.writer.ElementWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;

/**
 * A {@link ValueType} for the Depth HTTP header.
 * 
 * 
 */
final class DepthValueType extends AbstractValueType
{

    private static Depth parseDepth(String depth) throws ParseException
    {
        try
        {
            return Depth.parse(depth);
        }
        catch (IllegalArgumentException e)
        {
            // Depth.parse reports bad input with IllegalArgumentException. Wrapping it keeps the
            // parser's checked ParseException contract and carries both the raw text and the
            // original cause.
            throw new ParseException("invalid depth value " + depth, e);
        }
    }


    @Override
    public Object parseValue(Object oldValue, String xmlContent, ParseContext context) throws ParseException
    {
        return parseDepth(xmlContent);
    }


    @Override
    public void writeValue(Property property, Object text, ElementWriter textWriter, WriteContext context) throws IOException, WriteException
    {
        textWriter.writeText(((Depth) text).toString(), context);
    }

}
