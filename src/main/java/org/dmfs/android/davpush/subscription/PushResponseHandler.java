/*
 * Describes a subscription request for the dmfs HTTP layer: a POST whose body is the XML of the
 * given Subscription, plus a choice of response handler by status code. A 403 with an
 * application/xml body goes to the shared TopicsResponseHandler, 200 is drained and ignored, 404
 * is parsed as a JSON list of invalid topics, and any other status yields null.
 */
package org.dmfs.android.davpush.subscription;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.ContentType;
import org.dmfs.http.HttpMethod;
import org.dmfs.http.HttpRequest;
import org.dmfs.http.RequestEntity;
import org.dmfs.http.exceptions.ProtocolException;

/**
 * Handles the response to a subscription request.
 */
public final class PushResponseHandler implements HttpRequest
{
	/**
	 * TopicsResponseHandler holds no fields, so one instance serves every 403 response.
	 */
	private final TopicsResponseHandler parser = new TopicsResponseHandler();


	public PushResponseHandler(Subscription subscription)
	{
		this.subscription = subscription;
	}


	@Override
	public ResponseHandler responseHandler(HttpResponse response) throws ProtocolException
	{

		if (response.getStatusLine().getStatusCode() == 403)
		{
			HttpEntity body = response.getEntity();

			ContentType type = body == null ? null : ContentType.get(body);
			// Only the media type is compared, case-insensitively, so "Application/XML;
			// charset=iso-8859-1" still matches.
			if (type != null && SubscribeRequestBody.contentType.getMimeType().equalsIgnoreCase(type.getMimeType()))
			{
				return parser;
			}

			if (body != null)
			{
				// Closes the unread body before failing; an IOException while closing is dropped
				// so the ProtocolException below is what the caller sees.
				try
				{
					InputStream input = body.getContent();
					if (input != null)
					{
						input.close();
					}
				}
				catch (IOException e)
				{
				}
			}

			throw new ProtocolException("invalid content type: " + (body == null ? null : body.getContentType()));
		}

		if (response.getStatusLine().getStatusCode() == 200)
		{
			/*
			 * in case the server returns 200 just drain the input stream and ignore the response
			 */
			return new DrainResponseHandler(this);
		}

		if (response.getStatusLine().getStatusCode() == 404)
		{
			return new InvalidTopicsResponseHandler(this);
		}
		// other status codes are not handled
		return null;
	}


	@Override
	public HttpMethod method()
	{
		return HttpMethod.get("POST");
	}


	@Override
	public void updateHeaders(org.apache.http.HttpRequest request)
	{

	}


	@Override
	public RequestEntity requestEntity()
	{
		// Each call wraps the same Subscription in a new body.
		return new SubscribeRequestBody(subscription);
	}

	private final Subscription subscription;


}
