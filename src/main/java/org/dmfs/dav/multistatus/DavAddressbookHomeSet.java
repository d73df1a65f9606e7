package org.dmfs.dav.multistatus;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Represents the carddav:addressbook-home-set DAV property. The element must not be empty.
 */
public class DavAddressbookHomeSet extends DavProperty
{
	/**
	 * The property namespace
	 */
	public final static String PROPERTY_NAMESPACE = "urn:ietf:params:xml:ns:carddav";

	/**
	 * The property name
	 */
	public final static String PROPERTY_NAME = "addressbook-home-set";

	/**
	 * Initial State of the parser
	 */
	protected final static int PARSER_START = 0;

	/**
	 * Parser state in the addresbook-home-set tag.
	 */
	protected final static int PARSER_ADDRESS_BOOK_HOME_SET = 1;

	/**
	 * Parser state when inside a href tag.
	 */
	protected final static int PARSER_HREF = 2;

	/**
	 * Parser state in the href's text.
	 */
	protected final static int PARSER_HREF_NAME = 3;

	/**
	 * Registration happens only once this class is initialized.
	 */
	static
	{
		/*
		 * Register this complex property.
		 */
		DavProperty.registerComplexProperty(PROPERTY_NAME, PROPERTY_NAMESPACE, DavAddressbookHomeSet.class);
	}

	protected int mParserStatus = 0;

	/**
	 * The hrefs for the additional address books.
	 */
	protected Set<String> mHrefs = new HashSet<String>();

	/**
	 * The text currently inside a tag.
	 */
	protected ArrayList<String> text = new ArrayList<String>();


	/**
	 * Create the carddav:addressbook-home-set element.
	 */
	public DavAddressbookHomeSet()
	{
		super(PROPERTY_NAME, PROPERTY_NAMESPACE);
	}


	/**
	 * Create from Property subtree
	 *
	 * @param ns
	 *            the namespace URI of the root.
	 * @param localname
	 *            local name of the root tag.
	 */
	public DavAddressbookHomeSet(String ns, String localname)
	{
		super(ns, localname);
	}


	/**
	 * The property name.
	 *
	 * @return "addressbook-home-set".
	 */
	public static String getPropertyName()
	{
		/*
		 * carddav:addressbook-home-set
		 */
		return "addressbook-home-set";
	}


	/**
	 * Get all (virtual) addressbook collections.
	 *
	 * @return One or more addresbook hrefs.
	 */
	public Set<String> getAddressbookHomeSet()
	{
		// Returns the live set; changes by the caller alter this property.
		return mHrefs;
	}


	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		// States run START -> HOME_SET -> HREF -> HREF_NAME. Namespaces must match exactly, local
		// names ignore case, and other elements are ignored.
		switch (mParserStatus)
		{
			case PARSER_START:
				/*
				 * watch for carddav:addresbook-home-set
				 */
				if (namespaceURI.equals(PROPERTY_NAMESPACE) && localName.equalsIgnoreCase("addressbook-home-set"))
				{
					mParserStatus = PARSER_ADDRESS_BOOK_HOME_SET;
				}
				break;

			case PARSER_ADDRESS_BOOK_HOME_SET:
				/*
				 * watch for href elements
				 */
				if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("href"))
				{
					mParserStatus = PARSER_HREF;
				}
				break;

			// A child inside href clears the text and moves to HREF_NAME; a grandchild throws. For
			// <href><x>a</x>b</href> only "b" is kept, since text is cleared at </x>.
			case PARSER_HREF:
				/*
				 * href must start with text
				 */
				text.clear();
				/*
				 * href doesn't allow children, so we expect a text element next.
				 */
				mParserStatus = PARSER_HREF_NAME;
				break;

			case PARSER_HREF_NAME:
				/*
				 * we already have the text for the href.
				 */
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
			case PARSER_START:
				/*
				 * We are warping up after the elements we don't know how to handle.
				 */
				throw new SAXException("Got closing tag after all tags were closed!");

			case PARSER_ADDRESS_BOOK_HOME_SET:
				/*
				 * All done for now. This element must have no other elements inside.
				 */
				if (namespaceURI.equals(PROPERTY_NAMESPACE) && localName.equalsIgnoreCase("addressbook-home-set"))
				{
					mParserStatus = PARSER_START;
					if (mHrefs.size() == 0)
					{
						/*
						 * Sometimes the hrefs wasn't recognized but it really should.
						 */
						String href = TextUtils.join("", text).trim();
						if (href.startsWith("http://") || href.startsWith("/"))
						{
							mHrefs.add(href);
						}
					}
				}
				break;

			case PARSER_HREF:
				/*
				 * href can not have any children, so make up the href.
				 */
				if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("href"))
				{
					// Uri.encode leaves ':', '/', '.' and '%' as they are, so already escaped
					// "%20" survives and "/ab/my book/" becomes "/ab/my%20book/".
					mHrefs.add(Uri.encode(TextUtils.join("", text).trim(), ":/.%"));
					mParserStatus = PARSER_ADDRESS_BOOK_HOME_SET;
				}
				break;

			case PARSER_HREF_NAME:
				/*
				 * This is not allowed to have any children.
				 */
				mParserStatus = PARSER_HREF;
				break;

			default:
				break;
		}
		// Cleared after every end tag so text fragments never carry across elements.
		text.clear();
	}


	@Override
	public void characters(char[] ch, int start, int length)
	{
		/*
		 * add text to current tag.
		 */
		text.add(new String(ch, start, length));
	}


	@Override
	public void copyFrom(DavProperty prop)
	{
		super.copyFrom(prop);
		if (prop instanceof DavAddressbookHomeSet)
		{
			mHrefs.clear();
			mHrefs.addAll(((DavAddressbookHomeSet) prop).mHrefs);
		}
	}
}
