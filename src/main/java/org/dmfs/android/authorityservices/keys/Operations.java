/*
 * Holds pending operations in a map keyed by Property and converts the map to and from XML under
 * pendingOperationsKey. read replaces the map with the parsed content and returns the same
 * instance, so it can be chained. write serializes the current map and can gzip it, and read
 * detects gzipped input by its header. Parser and writer failures are both rethrown as
 * IOException.
 */
package org.dmfs.android.authorityservices.keys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.dmfs.xml.ParserContext;
import org.dmfs.xml.Property;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.parser.ParseException;
import org.dmfs.xml.pull.XmlObjectPull;
import org.dmfs.xml.serializer.XmlObjectSerializer;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class used for serializing the list of pending operations.
 */
public final class Operations
{
	/**
	 * A single static parse context, shared by every instance and passed to each pull.
	 */
	private static final ParseContext operationsSerializer = new ParseContext();
	private Map operations = new HashMap(10);

	public final int size()
	{
		// The map can be null after read, because it is replaced by whatever the pull returns.
		return operations == null ? 0 : operations.size();
	}

	public final Object get(Property key)
	{
		return operations.get(key);
	}

	public final Object put(Property key, Object value)
	{
		return operations.put(key, value);
	}


	/**
	 * With null data the current map is kept and this instance is returned unchanged.
	 */
	public final Operations read(ParserContext context, byte[] data) throws IOException
	{
		if (data != null)
		{
			try
			{
				InputStream in = new ByteArrayInputStream(data);
				// check if it's gzipped
				if (data.length > 2 && data[0] == (byte) 0x1f && data[1] == (byte) 0x8b)
				{
					in = new GZIPInputStream(in);
				}

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xmlPullParser = factory.newPullParser();
				xmlPullParser.setInput(in, "UTF-8");

				XmlObjectPull reader = new XmlObjectPull(xmlPullParser);
				reader.useSettings(context);
				// Replaces the whole map rather than merging into it.
				operations = (Map) reader.pull(SyncKeys.pendingOperationsKey, null, operationsSerializer);
			}
			catch (XmlPullParserException e)
			{
				throw (IOException) new IOException("can't read operations").initCause(e);
			}
			catch (ParseException e)
			{
				throw (IOException) new IOException("can't read operations").initCause(e);
			}
		}
		return this;
	}


	/**
	 * Write the list of operations to a byte array.
	 * 
	 * @param zip
	 *            <code>true</code> to gzip the output
	 * @return the serialized operations
	 * @throws IOException
	 *             if the operations can't be written
	 */
	public final byte[] write(ParserContext context, boolean zip) throws IOException
	{
		// 10 KiB is only the initial capacity; the buffer grows as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(10 * 1024);

		try
		{
			OutputStream stream = zip ? new GZIPOutputStream(out) : out;

			// create context for the writer
			WriteContext writerContext = new WriteContext(context);
			XmlObjectSerializer writer = new XmlObjectSerializer();

			writer.setOutput(writerContext, stream, "UTF-8");

			// write operations
			writer.serialize(writerContext, SyncKeys.pendingOperationsKey, operations);
			stream.flush();
			// Closing a GZIPOutputStream writes the compressed trailer, so it must happen before
			// toByteArray or the gzipped bytes would be incomplete.
			stream.close();
			return out.toByteArray();
		}
		catch (WriteException e)
		{
			throw (IOException) new IOException("can't persist operations").initCause(e);
		}
	}


	@Override
	public final boolean equals(Object o)
	{
		// Two instances are equal when their operation maps are equal.
		return o instanceof Operations ? operations.equals(((Operations) o).operations) : false;
	}

}
