/*
 * Streams the responses of a WebDAV multi-status body one at a time from a namespace-aware pull
 * parser over the HTTP entity. Callers loop on hasResponses, which moves the shared parser to the
 * next response start tag, then call getResponse, which pulls that element into an object and
 * resolves its hrefs against the request URI. close consumes the entity to release the connection.
 */
package org.dmfs.propfind;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.dmfs.dav.multistatus.PropertyNames;
import org.dmfs.dav.multistatus.Response;
import org.dmfs.requests.errors.ConversionException;
import org.dmfs.requests.errors.ParsingException;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.parser.ParseException;
import org.dmfs.xml.pull.XmlObjectPull;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.util.Xml;

/**
 * The responses of a multi-status response, parsed one by one while they are read.
 */
public final class ResponseResult
{
	private final URI uri;
	private final HttpEntity entity;
	private final ParseContext context;
	private final XmlPullParser parser;


	public ResponseResult(URI uri, HttpEntity entity, ParseContext context) throws IOException, ParsingException
	{
		this.uri = uri;
		this.entity = entity;
		this.context = context;
		parser = Xml.newPullParser();
		try
		{
			// Namespaces must be on because hasResponses matches the response element by namespace
			// as well as by name.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(entity.getContent(), null);
		}
		catch (XmlPullParserException e)
		{
			throw new ParsingException("can't read multi-status", e);
		}
	}


	/**
	 * @return whether another response follows.
	 */
	public boolean hasResponses() throws IOException, ParsingException
	{
		try
		{
			// The scan starts at the current event, so calling this twice without getResponse in
			// between returns true both times without skipping a response.
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT)
			{
				// Depth 2 is a direct child of the root element, so same-named elements nested
				// deeper are passed over.
				if (event == XmlPullParser.START_TAG && parser.getDepth() == 2 && PropertyNames.response.name.name.equals(parser.getName())
					&& PropertyNames.response.name.namespace.equals(parser.getNamespace()))
				{
					return true;
				}
				event = parser.next();
			}
			return false;
		}
		catch (XmlPullParserException e)
		{
			throw new ParsingException("can't read multi-status", e);
		}
	}


	/**
	 * @return the next response, its hrefs resolved against the request URI.
	 */
	public Response getResponse() throws IOException, ParsingException, ConversionException
	{
		try
		{
			// Recycled objects from the context are filled in place of new ones where available.
			Response response = (Response) new XmlObjectPull(parser).pull(PropertyNames.response, context.getRecycled(PropertyNames.response), context);
			response.resolveHrefs(uri);
			return response;
		}
		catch (XmlPullParserException e)
		{
			throw new ParsingException("can't read response", e);
		}
		catch (ParseException e)
		{
			throw new ConversionException("can't convert response", e);
		}
	}


	/**
	 * Releases the connection.
	 */
	public void close() throws IOException
	{
		entity.consumeContent();
	}
}
