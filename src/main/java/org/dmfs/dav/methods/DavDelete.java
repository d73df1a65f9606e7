package org.dmfs.dav.methods;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.dmfs.logging.Logger;

/**
 * DELETE request. It sends no body, and only a 200 or 204 reply counts as success.
 */
public final class DavDelete
	extends DavRequest
{

	public DavDelete(URI uri)
	{
		super(uri);
		Logger.v("org.dmfs.dav.methods.DavDelete", uri.toString());
	}


	@Override
	protected final HttpEntity createEntity()
	{
		// no request body
		return null;
	}


	@Override
	public final boolean handleResponse(HttpResponse response) throws IOException
	{
		// The response body is consumed so the connection is released.
		HttpEntity entity = response.getEntity();
		if (entity != null)
		{
			entity.consumeContent();
		}

		statusCode = response.getStatusLine().getStatusCode();

		// Other 2xx codes, such as 202, return false.
		return statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT;
	}


	/*
	 * (non-Javadoc)
	 * @see org.dmfs.dav.methods.DavRequest#hasRequestBody()
	 */
	@Override
	public final boolean hasRequestBody()
	{
		return true;
	}


	@Override
	public final String getMethod()
	{
		return "DELETE";
	}
}
