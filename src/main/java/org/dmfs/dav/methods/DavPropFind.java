/*
 * Sends a PROPFIND and turns a 207 reply into a DavMultistatus. Callers add properties, set the
 * depth and optionally a ResponseListener; createEntity writes the propfind XML from the
 * properties, and handleResponse streams the reply through a namespace-aware SAX parser whose
 * content handler is the multistatus. The requested properties are handed to that parser, and the
 * listener, when set, is attached before parsing starts. Afterwards getResponses iterates the
 * parsed results, while a non-207 reply leaves its text in getResponseBody.
 */
package org.dmfs.dav.methods;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.dmfs.dav.multistatus.DavMultistatus;
import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.dav.multistatus.ResponseListener;
import org.dmfs.logging.Logger;
import org.dmfs.xml.XmlElement;
import org.dmfs.xml.XmlException;
import org.dmfs.xml.XmlWriteException;
import org.dmfs.xml.XmlWriter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * PROPFIND request. A 207 response is parsed into a DavMultistatus. Any other status keeps the
 * body text for getResponseBody.
 */
public final class DavPropFind
	extends DavRequest
{

	private Set<DavProperty> properties = new HashSet<DavProperty>();

	private boolean allProp = false;

	private boolean propNames = false;

	/**
	 * Filled only when the status is not 207 or a 207 reply had no body; null otherwise.
	 */
	private StringBuilder responseBody = null;

	private DavMultistatus multistatus;

	private ResponseListener filter = null;


	public DavPropFind(URI uri)
	{
		super(uri);
		// set some headers required for PROPFIND
		setHeader("Content-Type", "application/xml; charset=utf-8");
		setHeader("Cache-Control", "no-cache");
		setHeader("Pragma", "no-cache");
		// Prefer: return-minimal asks the server to leave out properties it cannot return, keeping
		// the multistatus smaller.
		setHeader("Prefer", "return-minimal");
	}


	public DavPropFind(String url)
	{
		super(url);
		// set some headers required for PROPFIND
		setHeader("Content-Type", "application/xml; charset=utf-8");
		setHeader("Cache-Control", "no-cache");
		setHeader("Pragma", "no-cache");
		setHeader("Prefer", "return-minimal");
	}


	@Override
	protected final HttpEntity createEntity() throws IOException, XmlException, XmlWriteException
	{
		StringWriter writer = new StringWriter();
		XmlWriter xmlWriter = new XmlWriter(writer);
		XmlElement propfind = new XmlElement("DAV:", "propfind");
		if (allProp)
		{
			// request all properties
			propfind.addChild(new XmlElement("DAV:", "allprop"));
		}
		// With allprop the named properties go into an include element, otherwise into prop; e.g.
		// getetag alone without allprop gives propfind > prop > getetag.
		if (properties.size() > 0)
		{
			XmlElement prop;
			if (allProp)
			{
				prop = new XmlElement("DAV:", "include");
			}
			else
			{
				prop = new XmlElement("DAV:", "prop");
			}
			for (DavProperty rProp : properties)
			{
				prop.addChild(new XmlElement(rProp.getNamespace(), rProp.getName()));
			}
			propfind.addChild(prop);
		}

		if (propNames)
		{
			propfind.addChild(new XmlElement("DAV:", "propname"));
		}
		xmlWriter.write(propfind);
		xmlWriter.end();
		return new StringEntity(writer.toString(), "UTF-8");
	}


	/**
	 * Sets the PROPFIND depth. A negative value means infinity.
	 * 
	 * @param depth
	 *            The depth of a PROPFIND.
	 */
	public final void setDepth(int depth)
	{
		// e.g. 0 sends Depth: 0, 1 sends Depth: 1, and -1 sends Depth: infinity.
		setHeader("Depth", depth >= 0 ? Integer.toString(depth) : "infinity");
	}


	/**
	 * Adds a new property to the property list.
	 */
	public final void addProperty(DavProperty rProp)
	{
		properties.add(rProp);
	}


	public final void setFilter(ResponseListener filter)
	{
		this.filter = filter;
	}


	@Override
	public final boolean handleResponse(HttpResponse response) throws IOException
	{
		boolean result = false;

		statusCode = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();

		// Only a 207 with a body is parsed; a 207 without a body falls through to the text branch
		// and returns false.
		if (statusCode == HttpStatus.SC_MULTI_STATUS && entity != null)
		{

			try
			{
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XMLReader xr = factory.newSAXParser().getXMLReader();
				// External entities and DTD loading are switched off before parsing, so the
				// server's XML cannot make the parser load other resources.
				disableExternalEntities(xr);

				multistatus = new DavMultistatus(getURI());
				if (filter != null)
				{
					// only set a filter if it is set
					multistatus.setResponseListener(filter);
				}
				multistatus.passThroughProperties(properties);
				xr.setContentHandler(multistatus);

				InputSource _is = new InputSource();
				_is.setByteStream(entity.getContent());
				// The SAX parser feeds DavMultistatus while reading the stream, so the parsed
				// responses are available as soon as parse returns.
				xr.parse(_is);
			}
			catch (ParserConfigurationException e)
			{
				// On a parser error the body is drained and false is returned; multistatus may
				// already hold a partly filled object.
				Logger.v("org.dmfs.dav.methods.DavPropFind", "parser Error " + e.getMessage());

				entity.consumeContent();
				return false;
			}
			catch (SAXException e)
			{
				Logger.v("org.dmfs.dav.methods.DavPropFind", "parser Error " + e.getMessage());

				entity.consumeContent();
				return false;
			}
			result = true;
			entity.consumeContent();
		}
		else
		{
			// Any other status, or a 207 without a body, stores the full reply text with a newline
			// after each line and returns false.
			responseBody = new StringBuilder(1024);
			Logger.v("org.dmfs.dav.methods.DavPropFind", "Status: " + statusCode);
			if (entity != null)
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
				String line;
				while ((line = reader.readLine()) != null)
				{
					responseBody.append(line).append("\n");
					Logger.v("org.dmfs.dav.methods.DavPropFind", line);
				}
			}
		}

		return result;
	}


	/*
	 * (non-Javadoc)
	 * @see org.dmfs.dav.methods.DavRequest#hasRequestBody()
	 */
	@Override
	public final boolean hasRequestBody()
	{
		return false;
	}


	private static void disableExternalEntities(XMLReader reader)
	{
		String[] features = { "http://xml.org/sax/features/external-general-entities",
			"http://xml.org/sax/features/external-parameter-entities", "http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		for (String feature : features)
		{
			try
			{
				// Each feature is disabled where the parser knows it; unknown or unsupported
				// features are skipped without failing.
				reader.setFeature(feature, false);
			}
			catch (SAXNotRecognizedException e)
			{
				// feature not known to this parser
			}
			catch (SAXNotSupportedException e)
			{
				// feature not supported by this parser
			}
		}
		// Any entity that is still referenced resolves to empty input instead of being loaded.
		reader.setEntityResolver(new EntityResolver()
		{
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
			{
				return new InputSource(new StringReader(""));
			}
		});
	}


	public final Iterator getResponses()
	{
		// Valid only after a 207 has been parsed; before that multistatus is null.
		return multistatus.getResponseIterator();
	}


	public final String getResponseBody()
	{
		return responseBody != null ? responseBody.toString() : null;
	}


	@Override
	public final String getMethod()
	{
		return "PROPFIND";
	}

}
