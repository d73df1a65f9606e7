/*
 * Replaces the entity of a response whose Content-Encoding lists gzip with one that decompresses
 * the body as it is read, so later code sees the plain content.
 */
package org.dmfs.dav;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.protocol.HttpContext;

/**
 * Unpacks gzip compressed responses, the counterpart of {@link AcceptEncodingInterceptor}.
 */
final class ConnectionResponseInterceptor implements HttpResponseInterceptor
{
	final DavClient client;


	ConnectionResponseInterceptor(DavClient client)
	{
		this.client = client;
	}


	@Override
	public final void process(HttpResponse response, HttpContext context)
	{
		HttpEntity entity = response.getEntity();
		Header encoding = entity != null ? entity.getContentEncoding() : null;
		if (encoding != null)
		{
			// Each element of the header is compared case-insensitively, and the first gzip match
			// wraps the entity once and stops.
			for (HeaderElement element : encoding.getElements())
			{
				if ("gzip".equalsIgnoreCase(element.getName()))
				{
					response.setEntity(new GzipDecompressingEntity(entity));
					return;
				}
			}
		}
	}
}
