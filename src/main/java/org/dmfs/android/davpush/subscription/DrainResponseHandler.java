/*
 * Consumes a 200 response body by reading its content stream to the end and discarding the bytes,
 * so the handler always returns null.
 */
package org.dmfs.android.davpush.subscription;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

/**
 * Reads a response body and discards all data (doesn't store it).
 *
 */
final class DrainResponseHandler implements ResponseHandler
{

	final PushResponseHandler owner;


	DrainResponseHandler(PushResponseHandler pushResponseHandler)
	{
		owner = pushResponseHandler;
	}


	@Override
	public Object handleResponse(HttpResponse httpResponse) throws IOException
	{
		HttpEntity body = httpResponse.getEntity();
		if (body != null)
		{

			InputStream is = body.getContent();
			if (is != null)
			{
				// re-use the same buffer
				byte[] buf = new byte[10240];
				// read returns -1 at end of stream, which ends the loop; each pass overwrites the
				// same 10240-byte buffer.
				while (is.read(buf) > 0)
				{
				}
			}
		}

		return null;
	}

}
