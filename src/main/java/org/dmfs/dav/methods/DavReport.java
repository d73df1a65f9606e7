/*
 * Base for REPORT requests: subclasses supply the XML body through createEntity, while this class
 * sets the XML and no-cache headers and parses a 207 reply into a DavMultistatus. The result sits
 * in the protected multistatus field for subclasses to read, and a listener set with setFilter is
 * attached before parsing. Any other reply keeps its text for getResponseBody.
 */
package org.dmfs.dav.methods;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.dmfs.dav.multistatus.DavMultistatus;
import org.dmfs.dav.multistatus.ResponseListener;
import org.dmfs.logging.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public abstract class DavReport
	extends DavRequest
{
	/**
	 * Protected so subclasses can read results such as the sync token; null until a 207 parse
	 * begins.
	 */
	protected DavMultistatus multistatus;

	private StringBuilder responseBody = null;

	private ResponseListener filter = null;


	public DavReport(URI uri)
	{
		super(uri);
		// set some headers required for REPORT
		setHeader("Content-Type", "application/xml; charset=utf-8");
		setHeader("Cache-Control", "no-cache");
		setHeader("Pragma", "no-cache");
		setHeader("Prefer", "return-minimal");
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

		// Parsing follows DavPropFind, except that no requested properties are passed to the
		// multistatus.
		if (statusCode == HttpStatus.SC_MULTI_STATUS && entity != null)
		{

			try
			{
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XMLReader xr = factory.newSAXParser().getXMLReader();
				// External entities and DTD loading are turned off before the server's XML is
				// read.
				disableExternalEntities(xr);

				multistatus = new DavMultistatus(getURI());
				if (filter != null)
				{
					// only set a filter if it is set
					multistatus.setResponseListener(filter);
				}
				xr.setContentHandler(multistatus);

				InputSource _is = new InputSource();
				_is.setByteStream(entity.getContent());
				xr.parse(_is);
			}
			catch (ParserConfigurationException e)
			{
				Logger.v("org.dmfs.dav.methods.DavReport", "parser Error " + e.getMessage());

				entity.consumeContent();
				// On a parser error the body is drained and the request reports failure.
				return false;
			}
			catch (SAXException e)
			{
				Logger.v("org.dmfs.dav.methods.DavReport", "parser Error " + e.getMessage());

				entity.consumeContent();
				return false;
			}
			result = true;
			entity.consumeContent();
		}
		else
		{
			// Reached for a non-207 status and for a 207 without a body; the text is kept with
			// newline endings and also logged.
			responseBody = new StringBuilder(1024);
			Logger.v("org.dmfs.dav.methods.DavReport", "Status: " + statusCode);
			if (entity != null)
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
				String line;
				while ((line = reader.readLine()) != null)
				{
					responseBody.append(line).append("\n");
					Logger.v("org.dmfs.dav.methods.DavReport", line);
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


	/**
	 * Sets the Depth header to 1.
	 */
	public void setDepthOne()
	{
		// Depth 1 limits the report to the collection and its direct members.
		setHeader("Depth", Integer.toString(1));
	}


	public final String getResponseBody()
	{
		return responseBody != null ? responseBody.toString() : null;
	}


	private static void disableExternalEntities(XMLReader reader)
	{
		String[] features = { "http://xml.org/sax/features/external-general-entities",
			"http://xml.org/sax/features/external-parameter-entities", "http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		for (String feature : features)
		{
			try
			{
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
		// Referenced entities resolve to empty input, so none is loaded.
		reader.setEntityResolver(new EntityResolver()
		{
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
			{
				return new InputSource(new StringReader(""));
			}
		});
	}


	@Override
	public String getMethod()
	{
		return "REPORT";
	}

}
