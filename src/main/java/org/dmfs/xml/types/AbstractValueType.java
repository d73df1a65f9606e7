/*
 * Gives every ValueFactory step a default that returns the value unchanged or writes nothing, so a
 * type overrides only what it needs. XmlObjectPull threads one value through startValue,
 * parseChildElement once per attribute, addChildValue once per known child, parseValue with the
 * joined text and finishValue. XmlObjectSerializer calls writeChildElements and then writeValue
 * between the start and end tags.
 */
package org.dmfs.xml.types;

import java.io.IOException;

import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.parser.ParseException;
import org.dmfs.xml.writer.ElementWriter;
import org.dmfs.xml.writer.PropertyWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;


/**
 * A {@link ValueFactory} that ignores everything, to be overridden where needed.
 */
public abstract class AbstractValueType implements ValueFactory
{

	@Override
	public Object startValue(Property property, Object oldValue, ParseContext context) throws ParseException
	{
		// Passing oldValue through hands back a value recycled via ParseContext unchanged, or null
		// when nothing was recycled.
		return oldValue;
	}


	@Override
	public Object parseChildElement(Property property, Object oldValue, QName elementName, String xmlContent, ParseContext context) throws ParseException
	{
		return oldValue;
	}


	@Override
	public Object addChildValue(Object oldValue, Property property, Object childValue, ParseContext context) throws ParseException
	{
		return oldValue;
	}


	@Override
	public Object parseValue(Object oldValue, String xmlContent, ParseContext context) throws ParseException
	{
		return oldValue;
	}


	@Override
	public Object finishValue(Object oldValue, ParseContext context) throws ParseException
	{
		return oldValue;
	}


	@Override
	public Property getChildProperty(QName name)
	{
		// With null here and no other match, XmlObjectPull skips the unknown child element.
		return null;
	}


	@Override
	public void writeChildElements(Object value, PropertyWriter propertyWriter, WriteContext writeContext) throws IOException, WriteException
	{
	}


	@Override
	public void writeValue(Property property, Object value, ElementWriter elementWriter, WriteContext context) throws IOException, WriteException
	{
	}
}
