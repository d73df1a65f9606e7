package org.dmfs.dav.methods;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.dmfs.logging.Logger;
import org.dmfs.utils.StringUtils;

/**
 * PUT request that sends the entity set on this request, with optional If-Match or If-None-Match
 * preconditions, and reads back the ETag and Location.
 */
public final class DavPut
	extends DavRequest
{

	private String location = null;

	private String etag;


	/**
	 * Creates a new PUT request.
	 * 
	 * @param uri
	 *            The URI to PUT the entity to.
	 */
	public DavPut(URI uri)
	{
		super(uri);
	}


	@Override
	protected final HttpEntity createEntity()
	{
		// handleResponse overwrites this field with the response entity, so the body must be set
		// again before resending.
		return entity;
	}


	/**
	 * Set the content type header.
	 */
	public final void setContentType(String type)
	{
		setHeader("Content-Type", type);
	}


	/**
	 * Reads the response, its ETag and its location. If the server returns no ETag or an empty one, a placeholder ETag is used.
	 * 
	 * @param response
	 *            The http response.
	 * @return <code>true</code> if the server accepted the entity.
	 */
	@Override
	public final boolean handleResponse(HttpResponse response) throws IOException
	{
		boolean result = false;

		statusCode = response.getStatusLine().getStatusCode();

		Logger.v("org.dmfs.dav.methods.DavPut", "Code : " + statusCode);

		entity = response.getEntity();
		if (entity != null)
		{
			// Reading the whole body for the log also drains it.
			BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
			String line;
			while ((line = reader.readLine()) != null)
			{
				Logger.v("org.dmfs.dav.methods.DavPut", line);
			}
		}

		// 200, 201 and 204 all count as accepted.
		if (statusCode == HttpStatus.SC_NO_CONTENT || statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_CREATED)
		{
			result = true;
			Header etagHeader = response.getFirstHeader("Etag");
			if (etagHeader != null)
			{
				etag = StringUtils.unquote(etagHeader.getValue());

				if (TextUtils.isEmpty(etag))
				{
					// the server returned an empty etag
					etag = "no etag returned";
				}
			}
			else
			{
				// the server returned no etag
				etag = "no etag returned";
			}

			Header locationHeader = response.getFirstHeader("Location");
			if (locationHeader != null)
			{
				location = StringUtils.unquote(locationHeader.getValue());
			}

			Header serverHeader = response.getFirstHeader("Server");
			// Servers with this marker in the Server header get a fixed placeholder ETag, which
			// replaces any ETag they returned.
			if (serverHeader != null && serverHeader.getValue().contains("David-WebBox"))
			{
				Logger.v("org.dmfs.dav.methods.DavPut", "David-WebBox detected, 'PUT-ETag' workaround triggered.");
				etag = "no etag returned by david webbox";
			}

			Logger.v("org.dmfs.dav.methods.DavPut", "ETag : " + etag);
		}

		return result;
	}


	/**
	 * The etag is normalized before quoting, so a value that normalizes to abc is sent as
	 * If-Match: "abc".
	 */
	public final void setIfMatch(String etag)
	{
		// add quotation marks to the etag and set If-Match
		setHeader("If-Match", "\"" + StringUtils.unquote(etag) + "\"");
	}


	@Override
	public final boolean hasRequestBody()
	{
		return true;
	}


	public final void setIfNoneMatch()
	{
		// With "*" the PUT succeeds only if no resource exists at the URI yet.
		setHeader("If-None-Match", "*");
	}


	public final String getEtag()
	{
		return etag;
	}


	public final String getLocation()
	{
		return location;
	}


	@Override
	public final boolean expectContinue()
	{
		return true;
	}


	@Override
	public final String getMethod()
	{
		return "PUT";
	}

}
