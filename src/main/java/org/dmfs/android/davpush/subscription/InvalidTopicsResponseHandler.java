/*
 * Turns a 404 subscription response into a Set of topic names taken from a JSON body. The whole
 * body is read into a String, parsed as a JSON object, and the strings of its error.invalid_topics
 * array are collected; a body such as {"error":{"invalid_topics":["a","b"]}} yields the Set
 * {"a","b"}.
 */
package org.dmfs.android.davpush.subscription;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.dmfs.http.exceptions.ProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A response handler for 404 result codes, parses the invalid topics from the response and returns it as set of {@link String}s.
 *
 */
final class InvalidTopicsResponseHandler implements ResponseHandler
{
	final PushResponseHandler owner;


	InvalidTopicsResponseHandler(PushResponseHandler pushResponseHandler)
	{
		this.owner = pushResponseHandler;
	}


	@Override
	public Object handleResponse(HttpResponse httpResponse) throws IOException, ProtocolException
	{
		return parseInvalidTopics(httpResponse);
	}


	private static Set parseInvalidTopics(HttpResponse httpResponse) throws IOException, ProtocolException
	{
		HttpEntity body = httpResponse.getEntity();

		// A response without an entity or content stream gives null, not an empty Set.
		if (body == null)
		{
			return null;
		}

		InputStream is = body.getContent();
		if (is == null)
		{
			return null;
		}

		try
		{

			// Decodes with the platform default charset; no charset is taken from the response.
			InputStreamReader reader = new InputStreamReader(is);
			StringBuilder sb = new StringBuilder();
			char[] chars = new char[10240];
			int read;
			while ((read = reader.read(chars)) > 0)
			{
				sb.append(chars, 0, read);
			}

			JSONObject root = new JSONObject(sb.toString());
			// A missing error object or invalid_topics array raises JSONException, which becomes a
			// ProtocolException below.
			JSONArray invalidTopics = root.getJSONObject("error").getJSONArray("invalid_topics");
			// Twice the count keeps the set under HashSet's 0.75 load factor, so adding every
			// topic causes no resize.
			Set topics = new HashSet(invalidTopics.length() * 2);
			for (int i = 0, count = invalidTopics.length(); i < count; ++i)
			{
				topics.add(invalidTopics.getString(i));
			}
			return topics;
		}
		catch (JSONException e)
		{
			throw new ProtocolException("can't decode JSON", e);
		}
		finally
		{
			// Closes the stream after success and after a JSON failure alike.
			if (is != null)
			{
				is.close();
			}
		}
	}
}
