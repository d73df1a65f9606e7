/*
 * HEAD request that checks a resource's status and reads its metadata headers (entity tag, content
 * type, file name, expiry and last-modified time) without fetching a body. handleResponse fills
 * these fields only for a 200 or 204 reply and consumes any entity in both branches so the
 * connection is released. getEtag reads the result afterward.
 */
package org.dmfs.dav.methods;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.dmfs.logging.Logger;
import org.dmfs.utils.StringUtils;

public final class DavHead
	extends DavRequest
{

	private String filename;

	private String contentType;

	private String etag;

	private long expires;

	private long lastModified;


	/**
	 * Sends an HTTP HEAD request and returns the etag
	 */
	public DavHead(URI uri)
	{
		super(uri);
	}


	@Override
	protected final HttpEntity createEntity()
	{
		// no body
		return null;
	}


	@Override
	public final boolean handleResponse(HttpResponse response) throws IOException
	{
		boolean result = false;

		statusCode = response.getStatusLine().getStatusCode();

		// 204 counts as success besides 200; any other status leaves every metadata field at its
		// previous value and returns false.
		if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT)
		{
			result = true;
			Header contentTypeHeader = response.getFirstHeader("Content-Type");
			if (contentTypeHeader != null)
			{
				contentType = contentTypeHeader.getValue();
			}

			// A missing ETag yields a fixed placeholder string, so a successful HEAD never leaves
			// etag null.
			Header etagHeader = response.getFirstHeader("Etag");
			if (etagHeader != null)
			{
				etag = StringUtils.unquote(etagHeader.getValue());
			}
			else
			{
				// without the leading and trailing quotes. It's our own enforced etag if we need when none was given
				etag = "---no etag returned on HEAD---";
			}

			Header contentDispositionHeader = response.getFirstHeader("Content-Disposition");

			if (contentDispositionHeader != null)
			{
				// Each element carrying a filename parameter overwrites the previous one, so the
				// last match wins; e.g. attachment; filename=a.vcf gives a.vcf.
				for (HeaderElement el : contentDispositionHeader.getElements())
				{
					if (el != null && el.getParameterByName("filename") != null)
					{
						filename = el.getParameterByName("filename").getValue();
					}
				}

			}

			Header expiresHeader = response.getFirstHeader("Expires");
			if (expiresHeader != null)
			{
				String expiresString = expiresHeader.getValue();
				try
				{
					// Dates are stored as epoch milliseconds, with -1 when parsing fails; an
					// absent header leaves the field unchanged, which is 0 on a new object.
					expires = expiresString != null ? DateUtils.parseDate(StringUtils.unquote(expiresString)).getTime() : -1;

				}
				catch (DateParseException e)
				{
					expires = -1;
				}
			}

			Header lastModifiedHeader = response.getFirstHeader("Last-Modified");
			if (lastModifiedHeader != null)
			{
				String lastModifiedString = lastModifiedHeader.getValue();
				try
				{
					lastModified = lastModifiedString != null ? DateUtils.parseDate(StringUtils.unquote(lastModifiedString))
						.getTime() : -1;

				}
				catch (DateParseException e)
				{
					lastModified = -1;
				}
			}

			Logger.v("org.dmfs.dav.methods.DavHead", "ETag : " + etag);
			// The entity is consumed even though a HEAD reply normally has no body, so the
			// connection is released.
			entity = response.getEntity();
			if (entity != null)
			{
				entity.consumeContent();
			}
		}
		else
		{
			entity = response.getEntity();
			if (entity != null)
			{
				entity.consumeContent();
			}
		}
		return result;
	}


	/*
	 * (non-Javadoc)
	 * @see org.dmfs.dav.methods.DavRequest#hasRequestBody()
	 */
	@Override
	public final boolean hasRequestBody()
	{
		return false;
	}


	public final String getEtag()
	{
		return etag;
	}


	/*
	 * (non-Javadoc)
	 * @see org.dmfs.dav.methods.DavRequest#getMethod()
	 */
	@Override
	public final String getMethod()
	{
		return "HEAD";
	}

}
