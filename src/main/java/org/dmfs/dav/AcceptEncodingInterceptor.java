package org.dmfs.dav;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Requests gzip compression for requests that don't specify an accepted encoding.
 */
final class AcceptEncodingInterceptor implements HttpRequestInterceptor
{

	final DavClient client;


	AcceptEncodingInterceptor(DavClient client)
	{
		this.client = client;
	}


	/**
	 * @see org.apache.http.HttpRequestInterceptor#process(org.apache.http.HttpRequest, org.apache.http.protocol.HttpContext)
	 */
	@Override
	public final void process(HttpRequest req, HttpContext context)
	{
		if (!req.containsHeader("Accept-Encoding") && !DavClient.methodsWithoutBody.contains(req.getRequestLine().getMethod()))
		{
			// the accept encoding header is missing and the method is not excluded, request gzip compression
			req.addHeader("Accept-Encoding", "gzip");
		}
	}
}
