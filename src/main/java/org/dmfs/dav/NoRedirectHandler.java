/*
 * Tells the HTTP client never to follow a redirect, so 3xx responses reach DavClient's execute
 * method, which applies its own redirect limit and loop check.
 */
package org.dmfs.dav;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Disables automatic redirects, they are handled by {@link DavClient} itself.
 */
final class NoRedirectHandler implements RedirectHandler
{
	final DavClient client;


	NoRedirectHandler(DavClient client)
	{
		this.client = client;
	}


	/**
	 * @see org.apache.http.client.RedirectHandler#getLocationURI(org.apache.http.HttpResponse, org.apache.http.protocol.HttpContext)
	 */
	@Override
	public final URI getLocationURI(HttpResponse response, HttpContext context)
	{
		return null;
	}


	/**
	 * @see org.apache.http.client.RedirectHandler#isRedirectRequested(org.apache.http.HttpResponse, org.apache.http.protocol.HttpContext)
	 */
	@Override
	public final boolean isRedirectRequested(HttpResponse response, HttpContext context)
	{
		// Since this is false, the client does not follow the redirect, and the null from
		// getLocationURI goes unused.
		return false;
	}
}
