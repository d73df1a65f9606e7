/*
 * Sends a Profile as a repeatable, non-chunked HTTP body: writeTo serializes the profile straight
 * into the given stream, and getContentLength serializes it once into a byte-counting stream to
 * learn its size. getContent returns null, so the body can only be sent through writeTo.
 */
package org.dmfs.dav;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;
import org.dmfs.mimedir.Profile;

/**
 * A {@link HttpEntity} which contains a MimeDir object.
 *
 */
public class VCardEntity implements HttpEntity
{
	private int length = 0;


	/**
	 * An {@link OutputStream} that only counts the bytes written to it.
	 */
	class FakeOutputStream extends OutputStream
	{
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

	private final Profile mSource;


	public VCardEntity(Profile source)
	{
		mSource = source;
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
		// Zero also means "not measured yet", so an empty profile is measured again on each call,
		// and a failed write leaves the length at 0.
		if (length == 0)
		{
			FakeOutputStream fos = new FakeOutputStream();
			try {
				mSource.write(fos);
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
		return new BasicHeader("Content-type", mSource.getContentType());
	}


	@Override
	public boolean isChunked()
	{
		return false;
	}


	@Override
	public boolean isRepeatable()
	{
		// Repeatable because each writeTo serializes the profile anew.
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
		mSource.write(output);
	}

}
