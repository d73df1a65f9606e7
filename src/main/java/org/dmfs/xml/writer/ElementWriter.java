package org.dmfs.xml.writer;

import java.io.IOException;

import org.dmfs.xml.Property;


/**
 * Writes the content of an element: child elements and text.
 */
public interface ElementWriter
{
	/**
	 * Write a child element of the given {@link Property} with the given value.
	 */
	public void writeChild(Property property, Object value, WriteContext context) throws IOException, WriteException;


	/**
	 * Write text.
	 */
	public void writeText(String text, WriteContext context) throws IOException, WriteException;
}
