package org.dmfs.android.davpush.subscription;

import java.io.IOException;
import java.io.InputStream;

import org.dmfs.d.e;
import org.dmfs.d.g;
import org.dmfs.d.h;
import org.dmfs.d.i;
import org.dmfs.d.k;
import org.dmfs.d.l;
import org.dmfs.d.n;
import org.dmfs.d.o;

/**
 * Handles the response to a subscription request.
 */
public final class PushResponseHandler implements h
{
	/**
	 * One instance serves every 403 response; TopicsResponseHandler keeps no state between calls.
	 */
	private final TopicsResponseHandler parser = new TopicsResponseHandler();


	public PushResponseHandler(Subscription subscription)
	{
		this.subscription = subscription;
	}


	@Override
	public n a(k response) throws org.dmfs.d.a.e
	{

		// On 403 the shared parser is returned if the check against the request's content type
		// passes; otherwise the body stream is closed and an exception is thrown.
		if (response.a() == 403)
		{
			l body = response.b();

			if (o.a(body, SubscribeRequestBody.contentType))
			{
				return parser;
			}

			if (body != null)
			{
				// Close failures are ignored so the thrown exception reports the content type.
				try
				{
					InputStream input = body.b();
					if (input != null)
					{
						input.close();
					}
				}
				catch (IOException e)
				{
				}
			}

			throw new org.dmfs.d.a.e("invalid content type: " + (body == null ? null : body.a()));
		}

		if (response.a() == 200)
		{
			/*
			 * in case the server returns 200 just drain the input stream and ignore the response
			 */
			return new DrainResponseHandler(this);
		}

		// A 404 body lists the rejected topics as JSON.
		if (response.a() == 404)
		{
			return new InvalidTopicsResponseHandler(this);
		}
		// other status codes are not handled
		return null;
	}


	@Override
	public e a()
	{
		return e.c;
	}


	@Override
	public void a(g dataCallback)
	{

	}


	@Override
	public i b()
	{
		// Each call builds a new body over the same subscription.
		return new SubscribeRequestBody(subscription);
	}

	private final Subscription subscription;


}
