package org.dmfs.android.davpush.subscription;

import java.io.IOException;
import java.io.OutputStream;

import org.dmfs.d.a_2;
import org.dmfs.d.i;
import org.dmfs.xml.serializer.XmlObjectSerializer;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;

/**
 * Request body that serializes a {@link Subscription} to XML.
 */
public final class SubscribeRequestBody implements i
{
	/**
	 * PushResponseHandler also checks 403 bodies against this value, so changing it affects both
	 * requests and responses.
	 */
	static final a_2 contentType = new a_2("application/xml", a_2.b("utf-8"));


	public SubscribeRequestBody(Subscription subscription)
	{
		this.subscription = subscription;
	}


	@Override
	public a_2 a()
	{
		return contentType;
	}


	@Override
	public long b()
	{
		// we don't know the exact length of the XML
		return -1;
	}


	@Override
	public void a(OutputStream output) throws IOException
	{
		try
		{
			WriteContext ns = new WriteContext(PushXml.xmlNamespace);
			XmlObjectSerializer serializer = new XmlObjectSerializer();

			// The output must be set up before the subscribe element is written.
			serializer.setOutput(ns, output, contentType.a());
			serializer.serialize(ns, PushXml.subscribeElement, subscription);

		}
		catch (IllegalArgumentException e)
		{
			// Serializer failures are rethrown as IOException, keeping the original as cause, to
			// fit the declared signature.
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
