package org.dmfs.dav.multistatus;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * {@link DavProperty} to represent the caldav:calendar-home-set property.
 */
public class DavCalendarHomeSet extends DavProperty
{
	/**
	 * namespace of this {@link DavProperty}
	 */
	public final static String PROPERTY_NAMESPACE = "urn:ietf:params:xml:ns:caldav";
	/**
	 * name of this {@link DavProperty}
	 */
	public final static String PROPERTY_NAME = "calendar-home-set";

	private final static int PARSER_START = 0; // initial state
	private final static int PARSER_CALENDAR_HOME_SET = 1; // got the calendar-home-set tag
	private final static int PARSER_HREF = 2; // got a href tag within calendar-home-set
	private final static int PARSER_HREF_NAME = 3; // got text inside a href tag. We don't accept child nodes in href


	/**
	 * Runs only once this class is initialized.
	 */
	static
	{
		// register this property
		DavProperty.registerComplexProperty(PROPERTY_NAME, PROPERTY_NAMESPACE, DavCalendarHomeSet.class);
	}

	private int mParserStatus = 0; // initial state of the parser

	private Set<String> mHrefs = new HashSet<String>();

	/**
	 * SAX may deliver one text run in several pieces; they are joined at the end tag.
	 */
	private ArrayList<String> text = new ArrayList<String>();


	/**
	 * Create the calendar-home-set element.
	 */
	public DavCalendarHomeSet()
	{
		super(PROPERTY_NAME, PROPERTY_NAMESPACE);
	}


	/**
	 * The caldav:calendar-home-set property is named calendar-home-set
	 *
	 * @return the name of this {@link DavProperty}.
	 */
	public static String getPropertyName()
	{
		return "calendar-home-set";
	}


	/**
	 * Returns the hrefs stored
	 *
	 * @return the hrefs that were retrieved
	 */
	public Set<String> getCalendarHomeSet()
	{
		// Returns the live set, not a copy.
		return mHrefs;
	}


	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		// Namespaces are compared exactly and local names ignoring case; elements outside the
		// expected path are skipped.
		switch (mParserStatus)
		{
			case PARSER_START:
				// wait for caldav:calendar-home-set element
				if (namespaceURI.equals(PROPERTY_NAMESPACE) && localName.equalsIgnoreCase("calendar-home-set"))
				{
					// found the calendar-home-set tag
					mParserStatus = PARSER_CALENDAR_HOME_SET;
				}
				break;
			case PARSER_CALENDAR_HOME_SET:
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
			// An end tag in START means no calendar-home-set is open.
			case PARSER_START:
				throw new SAXException("Got closing tag after all tags were closed!");
			case PARSER_CALENDAR_HOME_SET:
				// get out of calendar-home-set tag
				if (namespaceURI.equals(PROPERTY_NAMESPACE) && localName.equalsIgnoreCase("calendar-home-set"))
				{
					mParserStatus = PARSER_START;
					/*
					 * Some servers do not reply with the href element.
					 * So we handle the case when all elements are closed and no hrefs have been
					 * added.
					 */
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
					mParserStatus = PARSER_CALENDAR_HOME_SET;
				}
				break;
			case PARSER_HREF_NAME:
				// check above
				mParserStatus = PARSER_HREF;
				break;
			default:
				break;
		}
		// Cleared after every end tag so fragments never carry across elements.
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
		if (prop instanceof DavCalendarHomeSet)
		{
			mHrefs.clear();
			mHrefs.addAll(((DavCalendarHomeSet) prop).mHrefs);
		}
	}
}
