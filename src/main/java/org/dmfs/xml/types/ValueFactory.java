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
 * Builds the value of an element while it is parsed and writes it back. The parser calls {@link #startValue(Property, Object, ParseContext)}, then
 * {@link #parseChildElement(Property, Object, QName, String, ParseContext)} for each attribute, {@link #addChildValue(Object, Property, Object, ParseContext)}
 * for each known child element, {@link #parseValue(Object, String, ParseContext)} with the text and finally {@link #finishValue(Object, ParseContext)}. Each
 * returns the value so far.
 */
public interface ValueFactory
{
	public Object startValue(Property property, Object oldValue, ParseContext context) throws ParseException;


	/**
	 * Called for each attribute of the element.
	 */
	public Object parseChildElement(Property property, Object oldValue, QName elementName, String xmlContent, ParseContext context) throws ParseException;


	public Object addChildValue(Object oldValue, Property property, Object childValue, ParseContext context) throws ParseException;


	public Object parseValue(Object oldValue, String xmlContent, ParseContext context) throws ParseException;


	public Object finishValue(Object oldValue, ParseContext context) throws ParseException;


	/**
	 * Returns the {@link Property} of a child element that is not registered, or <code>null</code> to skip it.
	 */
	public Property getChildProperty(QName name);


	/**
	 * Write the attributes of the element.
	 */
	public void writeChildElements(Object value, PropertyWriter propertyWriter, WriteContext writeContext) throws IOException, WriteException;


	/**
	 * Write the content of the element.
	 */
	public void writeValue(Property property, Object value, ElementWriter elementWriter, WriteContext context) throws IOException, WriteException;
}
