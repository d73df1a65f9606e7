/*
 * GET request that records the response's entity tag and content type on success and keeps the
 * response entity open so the body can be streamed through getContent. handleResponse must run
 * before getContent or getEtag are used. The entity is stored but not consumed here, so the caller
 * reads or releases it.
 */
package org.dmfs.dav.methods;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.dmfs.logging.Logger;
import org.dmfs.utils.StringUtils;

public final class DavGet
	extends DavRequest
{

	private String contentType;

	private String etag;

	private long expires;


	public DavGet(URI uri)
	{
		super(uri);
	}


	public DavGet(String url)
	{
		super(url);
	}


	@Override
	protected final HttpEntity createEntity()
	{
		return null;
	}


	@Override
	public final boolean handleResponse(HttpResponse response)
	{
		boolean result = false;

		statusCode = response.getStatusLine().getStatusCode();

		Logger.v("org.dmfs.dav.methods.DavGet", "Code : " + statusCode);

		// Success is 200, and 207 is also accepted when the host name ends with one particular
		// domain suffix.
		if (statusCode == HttpStatus.SC_OK || (statusCode == HttpStatus.SC_MULTI_STATUS && getURI().getHost().endsWith("secureserver.net")))
		{
			result = true;
			Header contentTypeHeader = response.getFirstHeader("Content-Type");
			if (contentTypeHeader != null)
			{
				contentType = contentTypeHeader.getValue();
			}

			// When no ETag header arrives, a fixed placeholder is stored so a successful GET
			// always leaves a non-null etag.
			Header etagHeader = response.getFirstHeader("Etag");
			if (etagHeader != null)
			{
				etag = StringUtils.unquote(etagHeader.getValue());
			}
			else
			{
				// without the leading and trailing quotes. It's our own enforced etag if we need when none was given
				etag = "---no etag returned on GET---";
			}
			Logger.v("org.dmfs.dav.methods.DavGet", "ETag : " + etag);

			Header expiresHeader = response.getFirstHeader("Expires");
			if (expiresHeader != null)
			{
				String expiresString = expiresHeader.getValue();
				try
				{
					// Expires is stored as epoch milliseconds, or -1 when the date cannot be
					// parsed.
					expires = expiresString != null ? DateUtils.parseDate(StringUtils.unquote(expiresString)).getTime() : -1;

				}
				catch (DateParseException e)
				{
					expires = -1;
				}
			}
		}

		// The entity is kept for every status, not only on success, so getContent can also read an
		// error body.
		entity = response.getEntity();

		return result;
	}


	@Override
	public final boolean hasRequestBody()
	{
		return false;
	}


	public final InputStream getContent() throws IOException
	{
		return entity.getContent();
	}


	public final String getEtag()
	{
		return etag;
	}


	@Override
	public final String getMethod()
	{
		return "GET";
	}

}
