package org.dmfs.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

import android.util.Xml;


/**
 * Writes a document of {@link XmlElement}s. The element passed to {@link #write(XmlElement)} is the root; it's written with all children it has when
 * {@link #end()} is called.
 */
public final class XmlWriter
{
	private final Writer mWriter;

	private final List<String> mNamespaces = new ArrayList<String>(4);

	private XmlElement mRoot;


	public XmlWriter(Writer writer)
	{
		mWriter = writer;
	}


	/**
	 * Declare a namespace on the root element.
	 */
	public void namespace(String namespace)
	{
		mNamespaces.add(namespace);
	}


	/**
	 * Set the root element of the document.
	 */
	public void write(XmlElement root)
	{
		mRoot = root;
	}


	/**
	 * Write the document and flush the writer.
	 */
	public void end() throws IOException, XmlWriteException
	{
		try
		{
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(mWriter);
			serializer.startDocument("UTF-8", null);
			for (int i = 0, count = mNamespaces.size(); i < count; ++i)
			{
				serializer.setPrefix("x" + i, mNamespaces.get(i));
			}
			if (mRoot != null)
			{
				write(serializer, mRoot);
			}
			serializer.endDocument();
		}
		catch (IllegalArgumentException e)
		{
			throw new XmlWriteException("can not write document", e);
		}
		catch (IllegalStateException e)
		{
			throw new XmlWriteException("can not write document", e);
		}
	}


	private static void write(XmlSerializer serializer, XmlElement element) throws IOException
	{
		serializer.startTag(element.name.namespace, element.name.name);
		for (Map.Entry<String, String> attribute : element.attributes.entrySet())
		{
			serializer.attribute(null, attribute.getKey(), attribute.getValue());
		}
		for (Object child : element.children)
		{
			if (child instanceof XmlElement)
			{
				write(serializer, (XmlElement) child);
			}
			else
			{
				serializer.text(((XmlText) child).text);
			}
		}
		serializer.endTag(element.name.namespace, element.name.name);
	}
}
