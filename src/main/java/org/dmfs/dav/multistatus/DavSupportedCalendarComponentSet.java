/*
 * Parses the CalDAV supported-calendar-component-set property from SAX events into a set of
 * component names. The enclosing parser passes startElement, endElement and characters in document
 * order, starting with the property's own element. A three-state machine tracks whether parsing is
 * outside the property, inside it, or inside a comp child, and each comp's name attribute is added
 * to the set. Loading the class registers it under the property's name and namespace.
 */
package org.dmfs.dav.multistatus;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The CalDAV supported-calendar-component-set property element.
 */
public class DavSupportedCalendarComponentSet extends DavProperty
{

	/**
	 * This compiles even though PARSER_START is declared further down, because it is a constant
	 * that is inlined at compile time.
	 */
	private int mParserStatus = PARSER_START;
	private Set<String> mComponents = new HashSet<String>();

	/**
	 * The property's name, "supported-calendar-component-set".
	 */
	public static final String PROPERTY_NAME = "supported-calendar-component-set";

	/**
	 * The property's namespace, "urn:ietf:params:xml:ns:caldav".
	 */
	public static final String PROPERTY_NAMESPACE = "urn:ietf:params:xml:ns:caldav";

	/**
	 * Returns the property's name.
	 * 
	 * @return property's name
	 */
	public static String getPropertyName()
	{
		return PROPERTY_NAME;
	}

	static
	{
		// Runs once when the class is loaded, so the registration takes effect only after
		// something loads this class.
		registerComplexProperty(PROPERTY_NAME, PROPERTY_NAMESPACE, DavSupportedCalendarComponentSet.class);
	}

	private static final int PARSER_START = 0;
	private static final int PARSER_SUPPORTED_CALENDAR_COMPONENT_SET = 1;
	private static final int PARSER_COMPONENT = 2;


	/**
	 * Creates a DavSupportedCalendarComponentSet element.
	 */
	public DavSupportedCalendarComponentSet()
	{
		super(PROPERTY_NAME, PROPERTY_NAMESPACE);
	}


	/**
	 * Returns a set of supported component names.
	 * 
	 * @return supported component names
	 */
	public Set<String> getComponents()
	{
		// Returns the live set, so changes made by callers are seen by this property.
		return mComponents;
	}


	@Override
	public void startElement(String namespaceURI, String localName, String name, Attributes atts) throws SAXException
	{
		switch (mParserStatus)
		{
			case PARSER_START:
				if (namespaceURI.equals(PROPERTY_NAMESPACE) && localName.equalsIgnoreCase(PROPERTY_NAME))
				{
					mParserStatus = PARSER_SUPPORTED_CALENDAR_COMPONENT_SET;
				}
				break;

			case PARSER_SUPPORTED_CALENDAR_COMPONENT_SET:
				if (namespaceURI.equals(PROPERTY_NAMESPACE) && localName.equalsIgnoreCase("comp"))
				{
					mParserStatus = PARSER_COMPONENT;
					// A comp without a name attribute adds null, because Attributes.getValue
					// returns null for a missing attribute.
					mComponents.add(atts.getValue("name"));
				}
				break;

			default:
				break;
		}
	}


	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		switch (mParserStatus)
		{
			case PARSER_START:
				// this shouldn't happen.
				throw new SAXException("Got closing tag after all tags were closed!");

			case PARSER_SUPPORTED_CALENDAR_COMPONENT_SET:
				if (uri.equals(PROPERTY_NAMESPACE) && localName.equalsIgnoreCase(PROPERTY_NAME))
				{
					mParserStatus = PARSER_START;
				}
				break;
				
			case PARSER_COMPONENT:
				if (uri.equals(PROPERTY_NAMESPACE) && localName.equalsIgnoreCase("comp"))
				{
					mParserStatus = PARSER_SUPPORTED_CALENDAR_COMPONENT_SET;
				}
				break;

			default:
				break;
		}
	}


	@Override
	public void characters(char[] ch, int start, int length)
	{
		// nothing to do here.
	}


	@Override
	public void copyFrom(DavProperty other)
	{
		super.copyFrom(other);
		if (DavSupportedCalendarComponentSet.class.isInstance(other))
		{
			// Merges rather than replaces: components already collected here are kept alongside
			// the other property's components.
			mComponents.addAll(((DavSupportedCalendarComponentSet) other).mComponents);
		}
	}

}
