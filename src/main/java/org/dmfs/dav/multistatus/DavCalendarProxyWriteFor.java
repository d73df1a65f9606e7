package org.dmfs.dav.multistatus;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * {@link DavProperty} to represent the calendarserver.org:calendar-proxy-write-for property.
 */
public class DavCalendarProxyWriteFor extends DavProperty
{
	/**
	 * namespace of this {@link DavProperty}
	 */
	public final static String PROPERTY_NAMESPACE = "http://calendarserver.org/ns/";
	/**
	 * name of this {@link DavProperty}
	 */
	public final static String PROPERTY_NAME = "calendar-proxy-write-for";

	private final static int PARSER_START = 0; // initial state
	private final static int PARSER_CALENDAR_PROXY_WRITE_FOR = 1; // got the calendar-proxy-write-for tag
	private final static int PARSER_HREF = 2; // got a href tag within calendar-proxy-write-for
	private final static int PARSER_HREF_NAME = 3; // got text inside a href tag. We don't accept child nodes in href

	/**
	 * Runs only once this class is initialized.
	 */
	static
	{
		// register this property
		DavProperty.registerComplexProperty(PROPERTY_NAME, PROPERTY_NAMESPACE, DavCalendarProxyWriteFor.class);
	}

	private int mParserStatus = 0; // initial state of the parser

	private Set<String> mHrefs = new HashSet<String>();

	/**
	 * SAX may split one text run over several calls; the pieces are joined at the end tag.
	 */
	private ArrayList<String> text = new ArrayList<String>();


	/**
	 * Create the calendar-proxy-write-for element.
	 */
	public DavCalendarProxyWriteFor()
	{
		super(PROPERTY_NAME, PROPERTY_NAMESPACE);
	}


	/**
	 * The calendarserver.org:calendar-proxy-write-for property is named calendar-proxy-write-for
	 *
	 * @return the name of this {@link DavProperty}.
	 */
	public static String getPropertyName()
	{
		return "calendar-proxy-write-for";
	}


	/**
	 * Returns the hrefs stored
	 *
	 * @return the hrefs that were retrieved
	 */
	public Set<String> getCalendarProxyWriteFor()
	{
		// Returns the live set, not a copy.
		return mHrefs;
	}


	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		// Namespace must match exactly and local names are compared ignoring case; unrelated
		// elements leave the state unchanged.
		switch (mParserStatus)
		{
			case PARSER_START:
				// wait for calendarserver.org:calendar-proxy-write-for element
				if (namespaceURI.equals(PROPERTY_NAMESPACE) && localName.equalsIgnoreCase("calendar-proxy-write-for"))
				{
					// found the calendar-proxy-write-for tag
					mParserStatus = PARSER_CALENDAR_PROXY_WRITE_FOR;
				}
				break;
			case PARSER_CALENDAR_PROXY_WRITE_FOR:
				if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("href"))
				{
					// found a href tag
					mParserStatus = PARSER_HREF;
				}
				break;
			// A child element inside href clears the text; a second nesting level throws. With
			// <href><x>a</x>b</href> the href becomes "b".
			case PARSER_HREF:
				// href needs content, so stay here until the content starts
				text.clear();
				mParserStatus = PARSER_HREF_NAME;
				break;
			case PARSER_HREF_NAME:
				// we are already within a href tag. We don't expect child nodes!
				throw new SAXException("unxecpected child node of href");
			default:
				break;
		}
	}


	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{

		switch (mParserStatus)
		{
			// An end tag in START means no calendar-proxy-write-for is open.
			case PARSER_START:
				throw new SAXException("Got closing tag after all tags were closed!");
			case PARSER_CALENDAR_PROXY_WRITE_FOR:
				// get out of calendar-proxy-write-for tag
				if (namespaceURI.equals(PROPERTY_NAMESPACE) && localName.equalsIgnoreCase("calendar-proxy-write-for"))
				{
					mParserStatus = PARSER_START;
					if (mHrefs.size() == 0)
					{
						String href = TextUtils.join("", text).trim();
						if (href.startsWith("http://") || href.startsWith("/"))
						{
							mHrefs.add(href);
						}
					}
				}
				break;
			case PARSER_HREF:
				if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("href"))
				{
					// whow, end of href! We add a href now.
					mHrefs.add(Uri.encode(TextUtils.join("", text).trim(), ":/.%"));
					mParserStatus = PARSER_CALENDAR_PROXY_WRITE_FOR;
				}
				break;
			case PARSER_HREF_NAME:
				// check above
				mParserStatus = PARSER_HREF;
				break;
			default:
				break;
		}
		// Cleared after every end tag so fragments never span elements.
		text.clear();
	}


	@Override
	public void characters(char[] ch, int start, int length)
	{
		text.add(new String(ch, start, length));
	}


	@Override
	public void copyFrom(DavProperty prop)
	{
		super.copyFrom(prop);
		if (prop instanceof DavCalendarProxyWriteFor)
		{
			mHrefs.clear();
			mHrefs.addAll(((DavCalendarProxyWriteFor) prop).mHrefs);
		}
	}
}
