package org.dmfs.oauth.request;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * Very simple implementation of a "application/x-www-form-urlencoded" entity that can be used as the HTTP entity of a
 * POST or other request. This entity can be used multiple times.
 * 
 */
public final class FormEntity extends AbstractHttpEntity
{

	/**
	 * Null values are never stored; setParameter removes the key instead. The encoded pairs follow
	 * HashMap iteration order, not insertion order.
	 */
	private final Map<String, String> params = new HashMap<String, String>();
	/**
	 * Encoded body, built on demand and cleared on every change. This keeps getContentLength and
	 * getContent consistent across repeated reads.
	 */
	private byte[] cachedBytes = null;


	/**
	 * Creates a new {@link FormEntity}.
	 */
	public FormEntity()
	{
		setContentType("application/x-www-form-urlencoded");
	}


	/**
	 * Encodes the parameters for this {@link FormEntity}.
	 * 
	 * @return A byte-array with the encoded parameters.
	 * 
	 * @throws UnsupportedEncodingException
	 *             if UTF-8 is not supported. This should not happen as UTF-8 is mandatory.
	 */
	private final byte[] encode() throws UnsupportedEncodingException
	{
		if (cachedBytes == null)
		{
			StringBuilder sb = new StringBuilder(1024);
			boolean first = true;
			for (String key : params.keySet())
			{
				String value = params.get(key);
				if (value != null)
				{
					// '&' goes before every pair except the first, e.g.
					// "grant_type=refresh_token&scope=a+b". URLEncoder turns a space into '+'.
					if (!first)
					{
						sb.append("&");
					}
					else
					{
						first = false;
					}
					sb.append(URLEncoder.encode(key, "UTF-8"));
					sb.append("=");
					sb.append(URLEncoder.encode(value, "UTF-8"));
				}
			}
			cachedBytes = sb.toString().getBytes();
		}
		return cachedBytes;
	}


	/**
	 * Set a named parameter.
	 * 
	 * @param name
	 *            The name of the parameter.
	 * @param value
	 *            The value of the parameter or <code>null</code> to remove the parameter.
	 */
	public final void setParameter(String name, String value)
	{
		if (value == null)
		{
			// Removing a key that is not present keeps the cache.
			if (params.remove(name) != null)
			{
				cachedBytes = null;
			}
		}
		else
		{
			params.put(name, value);
			cachedBytes = null;
		}
	}


	@Override
	public final InputStream getContent() throws UnsupportedEncodingException
	{
		return new ByteArrayInputStream(encode());
	}


	@Override
	public final long getContentLength()
	{
		try
		{
			return encode().length;
		}
		catch (UnsupportedEncodingException e)
		{
			// Length 0 only if UTF-8 is unavailable.
			return 0;
		}
	}


	@Override
	public final boolean isRepeatable()
	{
		// Each read serves the same cached bytes, so the request can be sent again.
		return true;
	}


	@Override
	public final boolean isStreaming()
	{
		return false;
	}


	@Override
	public final String toString()
	{
		try
		{
			return new String(encode());
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return null;
		}
	}


	@Override
	public final void writeTo(OutputStream outStream) throws IOException
	{
		outStream.write(encode());
	}

}
