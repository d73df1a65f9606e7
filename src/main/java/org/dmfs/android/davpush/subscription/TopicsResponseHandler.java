/*
 * Parses an XML response body with the PushXml element definitions and returns the value of its
 * root element as a Set; for a subscription-error root this is the merged set of invalid topics.
 * The stream is decoded with the declared charset, read by a namespace-aware pull parser, and
 * closed in every case once obtained.
 */
package org.dmfs.android.davpush.subscription;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.ContentType;
import org.dmfs.http.exceptions.ProtocolException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.parser.ParseException;
import org.dmfs.xml.pull.XmlObjectPull;

/**
 * Parses an XML error response and returns the set of topics it contains.
 */
public final class TopicsResponseHandler implements ResponseHandler
{
	@Override
	public Object handleResponse(HttpResponse httpResponse) throws IOException, ProtocolException
	{
		return parseTopics(httpResponse);
	}


	private static Set parseTopics(HttpResponse httpResponse) throws IOException, ProtocolException
	{
		Set topics = null;
		HttpEntity body = httpResponse.getEntity();

		// Unlike the JSON handler, a missing body here is an error rather than null.
		if (body == null)
		{
			throw new ProtocolException("did not receive any content");
		}

		InputStream is = body.getContent();

		if (is == null)
		{
			throw new ProtocolException("did not receive any content");
		}

		try
		{
			ContentType contentType = ContentType.get(body);
			if (contentType == null)
			{
				// Thrown inside the try, so the finally block still closes the stream.
				throw new ProtocolException("response didn't contain a content-type");
			}

			// A content type without a charset parameter, such as plain "application/xml", is read
			// as UTF-8.
			String charset = contentType.getCharset() == null ? "UTF-8" : contentType.getCharset().name();

			BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Needed because the properties are matched by namespace and local name.
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(reader);

			XmlObjectPull xmlParser = new XmlObjectPull(parser);
			xmlParser.useSettings(PushXml.xmlNamespace);

			// A root value that isn't a Set fails this cast with ClassCastException.
			topics = (Set) xmlParser.pull(null, null, new ParseContext());

		}
		catch (XmlPullParserException e)
		{
			// Parser setup and parse failures both surface as ProtocolException carrying the
			// cause.
			throw new ProtocolException("error while parsing xml", e);
		}
		catch (ParseException e)
		{
			throw new ProtocolException("error while parsing xml", e);
		}
		finally
		{
			is.close();
		}

		return topics;
	}
}
