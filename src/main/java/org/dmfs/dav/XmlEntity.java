/*
 * Sends an XmlElement tree as an HTTP body with an XML content type. getContentLength runs writeTo
 * into a stream that only counts bytes and caches the count, while writeTo builds a fresh
 * OutputStreamWriter and XmlWriter on each call, so the entity can be written more than once.
 * getContent returns null.
 */
package org.dmfs.dav;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;
import org.dmfs.xml.XmlElement;
import org.dmfs.xml.XmlWriteException;
import org.dmfs.xml.XmlWriter;

/**
 * A {@link HttpEntity} that contains a {@link XmlElement}.
 *
 */
public class XmlEntity implements HttpEntity
{
	private int length = 0;

	private final static String CONTENT_TYPE = "Application/xml; charset=\"utf-8\"";


	/**
	 * An {@link OutputStream} that only counts the bytes written to it.
	 */
	class FakeOutputStream extends OutputStream
	{
		/**
		 * Bytes passed through write(byte[], int, int) reach the inherited version, which calls
		 * write(int) once per byte, so they are counted too.
		 */
		int counter = 0;


		@Override
		public void write(byte[] data)
		{
			counter += data.length;
		}


		@Override
		public void write(int oneByte) throws IOException
		{
			counter++;
		}

	}

	private final XmlElement mRoot;


	public XmlEntity(XmlElement root)
	{
		mRoot = root;
	}


	@Override
	public void consumeContent() throws IOException
	{

	}


	@Override
	public InputStream getContent() throws IOException, IllegalStateException
	{
		return null;
	}


	@Override
	public Header getContentEncoding()
	{
		return null;
	}


	@Override
	public long getContentLength()
	{
		// Zero also means "not measured yet", so an empty body is measured again on each call, and
		// a failed serialization leaves the length at 0.
		if (length == 0)
		{
			FakeOutputStream fos = new FakeOutputStream();
			try {
				writeTo(fos);
				length = fos.counter;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return length;
	}


	@Override
	public Header getContentType()
	{
		return new BasicHeader("Content-type", CONTENT_TYPE);
	}


	@Override
	public boolean isChunked()
	{
		return false;
	}


	@Override
	public boolean isRepeatable()
	{
		return true;
	}


	@Override
	public boolean isStreaming()
	{
		return false;
	}


	@Override
	public void writeTo(OutputStream output) throws IOException
	{
		OutputStreamWriter sw = new OutputStreamWriter(output);
		XmlWriter s = new XmlWriter(sw);
		try
		{
			s.write(mRoot);
			s.end();
		} catch (XmlWriteException e)
		{
			// Wrapped so the HttpEntity signature only throws IOException; getContentLength
			// catches it.
			throw new IOException("could not serialize xml entity", e);
		}
	}

}
