/*
 * Turns a PropertyRequestBuilder into a PROPFIND HTTP request. The builder's propfind object is
 * serialized to XML as the body, its depth becomes the Depth header, and its object pool supplies
 * the parse context for reading the reply.
 */
package org.dmfs.requests.types;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.dmfs.dav.multistatus.PropertyNames;
import org.dmfs.propfind.builder.PropertyRequestBuilder;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.serializer.XmlObjectSerializer;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;

/**
 * A PROPFIND request for the properties collected by a {@link PropertyRequestBuilder}.
 */
public final class PropertyRequest
{
	private final PropertyRequestBuilder builder;


	public PropertyRequest(PropertyRequestBuilder builder)
	{
		this.builder = builder;
	}


	/**
	 * @return the HTTP request to send to the given URI.
	 */
	public HttpUriRequest createHttpRequest(URI uri) throws IOException
	{
		StringWriter body = new StringWriter();
		WriteContext context = new WriteContext();
		XmlObjectSerializer serializer = new XmlObjectSerializer();
		serializer.setOutput(context, body);
		try
		{
			serializer.serialize(context, PropertyNames.propfind, builder.propFind);
		}
		catch (WriteException e)
		{
			// Serializer failures become IOException, the only checked exception this method
			// declares.
			throw new IOException("can't write request", e);
		}

		// The Apache client has no PROPFIND request class, so an anonymous entity-enclosing
		// request supplies the method name.
		HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase()
		{
			@Override
			public String getMethod()
			{
				return "PROPFIND";
			}
		};
		request.setURI(uri);
		request.setHeader("Depth", builder.depth.toString());
		// no-cache asks intermediaries not to answer from a cached copy.
		request.setHeader("Cache-Control", "no-cache");
		request.setEntity(new StringEntity(body.toString(), "application/xml", "UTF-8"));
		return request;
	}


	/**
	 * @return the {@link ParseContext} to parse the response with.
	 */
	public ParseContext getParseContext()
	{
		// The pool's context holds the objects that later parses reuse.
		return builder.pool.getContext();
	}
}
