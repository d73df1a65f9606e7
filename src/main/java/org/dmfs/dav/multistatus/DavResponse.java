package org.dmfs.dav.multistatus;

import android.net.Uri;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A single response element of a multistatus document.
 * 
 */
public class DavResponse extends MultistatusXmlElement
{
	private static final String TAG = "org.dmfs.dav.multistatus.DavResponse";
	private static final int PARSER_RESPONSE = 1;
	private static final int PARSER_HREF = 2;
	private static final int PARSER_PROPSTAT = 3;
	private static final int PARSER_RESPONSE_STATUS = 4;
	private static final int PARSER_PROP = 5;
	private static final int PARSER_PROPSTAT_STATUS = 6;

	private URI mUri;
	private int mStatus = 0;
	private int mParserStatus = PARSER_RESPONSE;
	/**
	 * Number of open elements handed to mCurrentProperty. While it is above zero, start and end
	 * events go only to that property.
	 */
	private int mParserSubClassCount = 0;

	private Map<String, DavProperty> mProperties = new HashMap<String, DavProperty>();
	private Set<DavProperty> mTempProperties = new HashSet<DavProperty>();
	private DavProperty mCurrentProperty = null;
	private ArrayList<String> mText = new ArrayList<String>();


	/**
	 * Creates a DavResponse with a specified URI.
	 * 
	 * @param uri
	 *            URI string
	 */
	public DavResponse(String uri)
	{
		// URI.create throws IllegalArgumentException on invalid syntax.
		mUri = URI.create(uri);
	}


	/**
	 * Creates a DavResponse with a specified URI.
	 * 
	 * @param baseUri
	 *            URI string
	 * @param uri
	 *            URI string
	 */
	public DavResponse(String baseUri, String uri)
	{
		mUri = URI.create(baseUri).resolve(uri);
	}


	/**
	 * Creates a DavResponse with a specified URI.
	 * 
	 * @param uri
	 *            {@link URI}
	 */
	public DavResponse(URI uri)
	{
		mUri = uri;
	}


	/**
	 * Creates a DavResponse with a specified URI.
	 * 
	 * @param uri
	 *            {@link URI}
	 * @param baseUri
	 *            {@link String}
	 */
	public DavResponse(URI uri, String baseUri)
	{
		// The first argument is the base here; the string named baseUri is resolved against it.
		mUri = uri.resolve(baseUri);
	}


	/**
	 * Creates a DavResponse with a specified URI.
	 * 
	 * @param uri
	 *            {@link URI}
	 * @param baseUri
	 *            {@link URI}
	 */
	public DavResponse(URI uri, URI baseUri)
	{
		// As above, baseUri is resolved against uri, not the other way round.
		mUri = uri.resolve(baseUri);
	}


	/**
	 * Adds a {@link DavProperty} to this resource.
	 * 
	 * @param property
	 *            property
	 */
	public void addProperty(DavProperty property)
	{
		mProperties.put(property.toString(), property);
	}


	/**
	 * Returns a specific property of this resource.
	 * 
	 * @param propertyName
	 *            Name of the property we are looking for
	 * @return The property or null if that property doesn't exist on this response.
	 */
	public DavProperty getProperty(String propertyName)
	{
		return getProperty(propertyName, "DAV:");
	}


	/**
	 * Returns a specific property of this resource.
	 * 
	 * @param propertyName
	 *            name of the property we are looking for
	 * @param propertyNamespace
	 *            namespace of the property
	 * @return The property or null if that property doesn't exist on this response.
	 */
	public DavProperty getProperty(String propertyName, String propertyNamespace)
	{
		String propId = DavProperty.makePropertyId(propertyName, propertyNamespace);
		return mProperties.containsKey(propId) ? mProperties.get(propId) : null;
	}


	/**
	 * Returns an iterator over the properties of this resource.
	 * 
	 * @return
	 */
	public Iterator<DavProperty> getPropertyIterator()
	{
		return mProperties.values().iterator();
	}


	/**
	 * Returns the HTTP status code.
	 * 
	 * @return
	 */
	public int getStatus()
	{
		return mStatus;
	}


	/**
	 * Copies the known values of this response into the given properties and stores the given properties in this response.
	 * 
	 * @param properties
	 *            the properties to be set as a set of DavProperty objects.
	 * @param requestUri
	 *            the URI of the request.
	 */
	public void passThroughProperties(Set<DavProperty> properties, URI requestUri)
	{
		// only if we are requesting on the same resource the response was sent from.
		if (requestUri.getPath().equals(mUri.getPath()))
		{
			// Stored values are copied into the given objects first, and those objects then
			// replace the stored ones. Only paths are compared, so host and query are ignored.
			for (DavProperty property : properties)
			{
				String propertyString = property.toString();
				if (mProperties.containsKey(propertyString))
				{
					property.copyFrom(mProperties.get(propertyString));
				}
				mProperties.put(propertyString, property);
			}
		}
	}


	/**
	 * Returns the URI of the resource.
	 */
	public URI getUri()
	{
		return mUri;
	}


	@Override
	public void startElement(String namespaceURI, String localName, String name, Attributes atts) throws SAXException
	{
		// if we are within a complex property,
		// pass the parsing to the complex property parser.
		if (mParserSubClassCount > 0 && mCurrentProperty != null)
		{
			// Count this nested start so the matching end tag is also handed to the property.
			mCurrentProperty.startElement(namespaceURI, localName, name, atts);
			mParserSubClassCount++;
		}
		else
		{
			// otherwise continue XML parsing for Response properties.
			switch (mParserStatus)
			{
				case PARSER_RESPONSE:
					// Unknown children of response are ignored and the state does not change.
					if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("propstat"))
					{
						mParserStatus = PARSER_PROPSTAT;
					}
					else if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("href"))
					{
						mParserStatus = PARSER_HREF;
					}
					else if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("status"))
					{
						mParserStatus = PARSER_RESPONSE_STATUS;
					}
					break;

				case PARSER_HREF:
					throw new SAXException("no child nodes in href expected");

				case PARSER_PROPSTAT:
					if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("prop"))
					{
						mParserStatus = PARSER_PROP;
					}
					else if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("status"))
					{
						mParserStatus = PARSER_PROPSTAT_STATUS;
					}
					break;

				case PARSER_RESPONSE_STATUS:
				case PARSER_PROPSTAT_STATUS:
					throw new SAXException("no child nodes in status expected");

				case PARSER_PROP:
					// instantiate the properties we've found.
					// The prop end tag gets us back to a regular parsing state of the overlaying machine.
					mCurrentProperty = DavProperty.makeProperty(localName.toLowerCase(), namespaceURI);
					// A later property with the same key replaces an earlier one in the map. The
					// temp set collects this propstat's properties so the following status can
					// reach them.
					mProperties.put(mCurrentProperty.toString(), mCurrentProperty);
					mTempProperties.add(mCurrentProperty);
					mCurrentProperty.setResource(this);

					// switch our parsing to said property in the meantime.
					mCurrentProperty.startElement(namespaceURI, localName, name, atts);
					// increase substate.
					mParserSubClassCount++;
					break;

				default:
					break;
			}
		}
	}


	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		if (mParserSubClassCount > 0 && mCurrentProperty != null)
		{
			// pass the element ending over to our current property element.
			mCurrentProperty.endElement(uri, localName, name);
			// At zero, mCurrentProperty stays set until the next property starts or prop closes,
			// so text between sibling properties also goes to it.
			mParserSubClassCount--;
		}
		else
		{
			switch (mParserStatus)
			{
				case PARSER_HREF:
					if (uri.equals("DAV:") && localName.equalsIgnoreCase("href"))
					{
						String text = TextUtils.join("", mText).trim();
						mParserStatus = PARSER_RESPONSE;

						try
						{
							mUri = mUri.resolve(URI.create(text).getRawPath());
						}
						catch (IllegalArgumentException e)
						{
							// Retries with everything except ':' and '/' percent-encoded, so "a
							// b.ics" becomes "a%20b.ics".
							mUri = mUri.resolve(URI.create(Uri.encode(text, ":/")).getRawPath());
						}
					}
					break;

				case PARSER_RESPONSE_STATUS:
					if (uri.equals("DAV:") && localName.equalsIgnoreCase("status"))
					{
						String status = TextUtils.join("", mText).trim();

						// The spaces on both sides match a status line such as "HTTP/1.1 200 OK".
						// Any code not listed gives 0.
						if (status.contains(" 200 "))
						{
							mStatus = 200;
						}
						else if (status.contains(" 201 "))
						{
							mStatus = 201;
						}
						else if (status.contains(" 404 "))
						{
							mStatus = 404;
						}
						else if (status.contains(" 405 "))
						{
							mStatus = 405;
						}
						else if (status.contains(" 507 "))
						{
							mStatus = 507;
						}
						else
						{
							mStatus = 0;
						}

						mParserStatus = PARSER_RESPONSE;
					}
					break;

				case PARSER_PROPSTAT:
					if (uri.equals("DAV:") && localName.equalsIgnoreCase("propstat"))
					{
						// Cleared so that a later propstat's status is not applied to these
						// properties.
						mTempProperties.clear();
						mParserStatus = PARSER_RESPONSE;
					}
					break;

				case PARSER_PROP:
					if (uri.equals("DAV:") && localName.equalsIgnoreCase("prop"))
					{
						mParserStatus = PARSER_PROPSTAT;
					}
					// Any closing tag in PROP state ends the current property, whether or not it
					// is prop.
					mCurrentProperty = null;
					break;

				case PARSER_PROPSTAT_STATUS:
					if (uri.equals("DAV:") && localName.equalsIgnoreCase("status"))
					{
						String status = TextUtils.join("", mText).trim();
						int status_int = 0;
						// Only exact " 200 OK" and " 404 Not Found" endings are recognized;
						// anything else gives status 0.
						if (status.endsWith(" 200 OK"))
						{
							status_int = HttpURLConnection.HTTP_OK;
						}
						else if (status.endsWith(" 404 Not Found"))
						{
							status_int = HttpURLConnection.HTTP_NOT_FOUND;
						}

						// Only properties already collected in this propstat get the status, so it
						// has no effect on properties listed after the status element.
						setTempPropertiesStatus(status_int);
						mParserStatus = PARSER_PROPSTAT;

					}
					break;
				default:
					break;
			}
			// Text gathers only between non-delegated end tags, so each closing tag sees just its
			// own text.
			mText.clear();
		}
	}


	@Override
	public void characters(char[] ch, int start, int length)
	{
		if (mCurrentProperty != null)
		{
			mCurrentProperty.characters(ch, start, length);
		}
		else
		{
			// SAX may deliver one text node in several chunks, so they are collected and joined at
			// the end tag.
			mText.add(new String(ch, start, length));
		}
	}


	/**
	 * Sets the status of any found properties in the propstat element to the HTTP property status.
	 * 
	 * @param status
	 *            the status to set.
	 */
	private void setTempPropertiesStatus(int status)
	{
		for (DavProperty property : mTempProperties)
		{
			property.setStatus(status);
		}

	}


	@Override
	public String toString()
	{
		return "DavResponse:" + mUri.toString();
	}


	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}


	/**
	 * Releases memory used by this object.
	 */
	public void release()
	{
		// clear references to help gc.
		mProperties = null;
		mTempProperties = null;
		mCurrentProperty = null;
		mUri = null;
		mText = null;
	}
}
