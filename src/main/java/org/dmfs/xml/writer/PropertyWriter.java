package org.dmfs.xml.writer;

import java.io.IOException;

import org.dmfs.xml.QName;


/**
 * Writes the attributes of an element.
 */
public interface PropertyWriter
{
	/**
	 * Write an attribute.
	 */
	public void writeElement(QName name, String value, WriteContext context) throws IOException, WriteException;
}
