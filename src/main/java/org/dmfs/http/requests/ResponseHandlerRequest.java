package org.dmfs.http.requests;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.AbstractHttpEntity;
import org.dmfs.http.HttpRequest;
import org.dmfs.http.RequestEntity;
import org.dmfs.http.exceptions.RedirectionException;
import org.dmfs.http.exceptions.UnexpectedStatusException;


/**
 * An {@link HttpRequest} as httpclient sends it, whose response goes to the handler the request picks for its status.
 */
public final class ResponseHandlerRequest
{
	private final HttpRequest mRequest;


	public ResponseHandlerRequest(HttpRequest request)
	{
		mRequest = request;
	}


	/**
	 * Builds the httpclient request to the given URI with the request's method, headers and body.
	 */
	public HttpUriRequest create(URI uri)
	{
		final RequestEntity body = mRequest.requestEntity();
		AbstractHttpEntity entity = null;
		if (body != null)
		{
			entity = new AbstractHttpEntity()
			{
				@Override
				public void writeTo(OutputStream out) throws IOException
				{
					body.writeContent(out);
				}


				@Override
				public boolean isStreaming()
				{
					return false;
				}


				@Override
				public boolean isRepeatable()
				{
					return true;
				}


				@Override
				public long getContentLength()
				{
					return body.contentLength();
				}


				@Override
				public InputStream getContent() throws IOException
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					writeTo(out);
					return new ByteArrayInputStream(out.toByteArray());
				}
			};
			entity.setContentType(body.contentType().toString());
			entity.setChunked(body.contentLength() < 0);
		}
		HttpUriRequest request = RequestBuilder.create(mRequest.method().name).setUri(uri).setEntity(entity).build();
		mRequest.updateHeaders(request);
		return request;
	}


	/**
	 * Hands the response to the handler the request has for its status.
	 * 
	 * @throws RedirectionException
	 *             if there is none for a redirect.
	 * @throws UnexpectedStatusException
	 *             if there is none for any other status.
	 */
	public Object handleResponse(HttpResponse response) throws IOException
	{
		ResponseHandler handler = mRequest.responseHandler(response);
		if (handler == null)
		{
			int status = response.getStatusLine().getStatusCode();
			if (status >= 300 && status < 400)
			{
				throw new RedirectionException("unhandled redirect: " + response.getStatusLine());
			}
			throw new UnexpectedStatusException("unexpected status: " + response.getStatusLine());
		}
		return handler.handleResponse(response);
	}
}
