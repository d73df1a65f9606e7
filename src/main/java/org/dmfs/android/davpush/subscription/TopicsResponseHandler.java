package org.dmfs.android.davpush.subscription;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Set;

import org.dmfs.d.a_2;
import org.dmfs.d.k;
import org.dmfs.d.l;
import org.dmfs.d.n;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.parser.ParseException;
import org.dmfs.xml.pull.XmlObjectPull;

/**
 * Parses an XML error response and returns the set of topics it contains.
 */
public final class TopicsResponseHandler implements n
{
	@Override
	public Object a(k httpResponse) throws IOException, org.dmfs.d.a.e
	{
		return parseTopics(httpResponse);
	}


	/**
	 * A missing body, stream or content type throws instead of returning null, unlike the 404
	 * handler.
	 */
	private static Set parseTopics(k httpResponse) throws IOException, org.dmfs.d.a.e
	{
		Set topics = null;
		l body = httpResponse.b();

		if (body == null)
		{
			throw new org.dmfs.d.a.e("did not receive any content");
		}

		InputStream is = body.b();

		if (is == null)
		{
			throw new org.dmfs.d.a.e("did not receive any content");
		}

		try
		{
			a_2 contentType = body.a();
			if (contentType == null)
			{
				throw new org.dmfs.d.a.e("response didn't contain a content-type");
			}

			String charset = contentType.a("UTF-8");

			BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Without namespace awareness the parser reports no namespace URIs, and the PushXml
			// elements are all defined in the dav-push namespace.
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(reader);

			XmlObjectPull xmlParser = new XmlObjectPull(parser);
			xmlParser.useSettings(PushXml.xmlNamespace);

			topics = (Set) xmlParser.pull(null, null, new ParseContext());

		}
		catch (XmlPullParserException e)
		{
			// Parser failures become the handler's exception type with the original kept as cause.
			org.dmfs.d.a.e e2 = new org.dmfs.d.a.e("error while parsing xml", e);
			throw e2;
		}
		catch (ParseException e)
		{
			org.dmfs.d.a.e e2 = new org.dmfs.d.a.e("error while parsing xml", e);
			throw e2;
		}
		finally
		{
			// Runs on every path once the stream exists, including a missing content type.
			is.close();
		}

		return topics;
	}
}
