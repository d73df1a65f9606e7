package org.dmfs.xml.serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.writer.ElementWriter;
import org.dmfs.xml.writer.PropertyWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;
import org.xmlpull.v1.XmlSerializer;

import android.util.Xml;


/**
 * Writes typed objects as XML.
 */
public final class XmlObjectSerializer implements ElementWriter, PropertyWriter
{
	private XmlSerializer mSerializer;


	/**
	 * Set the {@link Writer} to write to and start the document.
	 */
	public void setOutput(WriteContext context, Writer out) throws IOException
	{
		mSerializer = Xml.newSerializer();
		mSerializer.setOutput(out);
		mSerializer.startDocument("UTF-8", null);
	}


	/**
	 * Set the {@link OutputStream} to write to in the given encoding and start the document.
	 */
	public void setOutput(WriteContext context, OutputStream out, String encoding) throws IOException
	{
		mSerializer = Xml.newSerializer();
		mSerializer.setOutput(out, encoding);
		mSerializer.startDocument(encoding, null);
	}


	/**
	 * Write the given value as the root element and end the document.
	 */
	public void serialize(WriteContext context, Property property, Object value) throws IOException, WriteException
	{
		writeChild(property, value, context);
		mSerializer.endDocument();
	}


	@Override
	public void writeChild(Property property, Object value, WriteContext context) throws IOException, WriteException
	{
		QName name = property.name;
		mSerializer.startTag(name.namespace, name.name);
		if (value != null)
		{
			property.type.writeChildElements(value, this, context);
			property.type.writeValue(property, value, this, context);
		}
		mSerializer.endTag(name.namespace, name.name);
	}


	@Override
	public void writeText(String text, WriteContext context) throws IOException
	{
		mSerializer.text(text);
	}


	@Override
	public void writeElement(QName name, String value, WriteContext context) throws IOException
	{
		if (value != null)
		{
			mSerializer.attribute(name.namespace, name.name, value);
		}
	}
}
