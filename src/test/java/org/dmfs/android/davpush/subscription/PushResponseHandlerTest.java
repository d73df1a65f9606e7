/*
 * Feeds built HTTP answers to PushResponseHandler and checks which yield a set of rejected topics,
 * which yield nothing, and which throw ProtocolException. For each response the helper asks the
 * handler for an inner ResponseHandler and runs it only when one is returned. A null result can
 * therefore mean either no inner handler or one that returned null.
 */
package org.dmfs.android.davpush.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.dmfs.http.exceptions.ProtocolException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The answers to a subscribe request: rejected topics of a 404 JSON answer, and answers that can't be read.
 */
@RunWith(RobolectricTestRunner.class)
public class PushResponseHandlerTest
{

	/**
	 * The reason phrase is empty and the body's content type is parsed from the given string, so
	 * the handler sees exactly the media type under test; the same response is used both to pick
	 * and to run the inner handler, which works because a StringEntity can be read repeatedly.
	 */
	private static Object handle(int status, String contentType, String body) throws Exception
	{
		HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "");
		response.setEntity(new StringEntity(body, ContentType.parse(contentType)));
		ResponseHandler handler = new PushResponseHandler(new Subscription(null, null, 0)).responseHandler(response);
		return handler == null ? null : handler.handleResponse(response);
	}


	@Test
	public void rejectedTopicsOfA404AreReadFromItsJson() throws Exception
	{
		// The JSON lists "a" twice; comparing against a HashSet shows duplicates collapse, giving
		// {a, b}. A 200 with a plain-text body gives null.
		assertEquals(new HashSet(Arrays.asList("a", "b")), handle(404, "application/json", "{\"error\": {\"invalid_topics\": [\"a\", \"b\", \"a\"]}}"));
		assertNull(handle(200, "text/plain", "subscribed"));
	}


	@Test
	public void unreadableAnswersThrow() throws Exception
	{
		// Each row is status, content type and body: HTML on 403, cut-off XML on 403, non-JSON on
		// 404, and JSON lacking the error object on 404.
		for (Object[] answer : new Object[][] { { 403, "text/html", "<html/>" }, { 403, "application/xml", "<subscription-error" },
			{ 404, "application/json", "not json" }, { 404, "application/json", "{\"detail\": \"not found\"}" } })
		{
			try
			{
				handle((Integer) answer[0], (String) answer[1], (String) answer[2]);
				// fail throws an AssertionError, which the catch below does not take, so any row
				// that is read without an exception ends the test with that row in the message.
				fail("read " + Arrays.asList(answer));
			}
			catch (ProtocolException e)
			{
				// expected
			}
		}
	}
}
