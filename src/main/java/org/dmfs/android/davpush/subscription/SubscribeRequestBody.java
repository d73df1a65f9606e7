/*
 * Request entity that streams a Subscription as a UTF-8 XML subscribe element.
 */
package org.dmfs.android.davpush.subscription;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentType;
import org.dmfs.http.RequestEntity;
import org.dmfs.xml.serializer.XmlObjectSerializer;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;

/**
 * Request body that serializes a {@link Subscription} to XML.
 */
public final class SubscribeRequestBody implements RequestEntity
{
	/**
	 * PushResponseHandler also uses this to recognise XML error bodies on a 403, so changing the
	 * media type changes which responses get parsed.
	 */
	static final ContentType contentType = ContentType.create("application/xml", "utf-8");


	public SubscribeRequestBody(Subscription subscription)
	{
		this.subscription = subscription;
	}


	@Override
	public ContentType contentType()
	{
		return contentType;
	}


	/**
	 * -1 tells the HTTP client the length is unknown, as the XML is written straight to the output
	 * while it is produced.
	 */
	@Override
	public long contentLength()
	{
		// we don't know the exact length of the XML
		return -1;
	}


	@Override
	public void writeContent(OutputStream output) throws IOException
	{
		try
		{
			WriteContext ns = new WriteContext(PushXml.xmlNamespace);
			XmlObjectSerializer serializer = new XmlObjectSerializer();

			// The charset name comes from the content type, so the encoding written matches the
			// one declared.
			serializer.setOutput(ns, output, contentType.getCharset().name());
			serializer.serialize(ns, PushXml.subscribeElement, subscription);

		}
		catch (IllegalArgumentException e)
		{
			// All three serializer failures are rethrown as IOException with the original as
			// cause; the cast is needed because initCause returns Throwable.
			throw (IOException) new IOException("can serialize request").initCause(e);
		}
		catch (IllegalStateException e)
		{
			throw (IOException) new IOException("can serialize request").initCause(e);
		}
		catch (WriteException e)
		{
			throw (IOException) new IOException("can serialize request").initCause(e);
		}
	}

	private final Subscription subscription;
}
