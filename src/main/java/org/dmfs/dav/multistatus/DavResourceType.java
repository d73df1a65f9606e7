package org.dmfs.dav.multistatus;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The DAV:resourcetype property element.
 */
public class DavResourceType extends DavProperty
{

	/**
	 * State machine: START until the resourcetype element opens, RESOURCETYPE inside it,
	 * RESOURCETYPE_NAME inside one of its type children.
	 */
	private int mParserStatus = PARSER_START;
	private Set<String> mResourceTypes = new HashSet<String>();

	/**
	 * The property's name, "resourcetype".
	 */
	public static final String PROPERTY_NAME = "resourcetype";

	/**
	 * The property's namespace, "DAV:".
	 */
	public static final String PROPERTY_NAMESPACE = "DAV:";

	/**
	 * Returns the property's name.
	 * 
	 * @return
	 */
	public static String getPropertyName()
	{
		return PROPERTY_NAME;
	}

	/**
	 * Runs once, when the class is initialized, and registers this class under the DAV:
	 * resourcetype name.
	 */
	static
	{
		registerComplexProperty(PROPERTY_NAME, PROPERTY_NAMESPACE, DavResourceType.class);
	}

	private static final int PARSER_START = 0;
	private static final int PARSER_RESOURCETYPE = 1;
	private static final int PARSER_RESOURCETYPE_NAME = 2;


	/**
	 * Creates a Resourcetype element.
	 */
	public DavResourceType()
	{
		super(PROPERTY_NAME, PROPERTY_NAMESPACE);
	}


	/**
	 * Returns a set of all resource type URIs.
	 * 
	 * @return
	 */
	public Set<String> getResourceTypes()
	{
		// Returns the live set, so changes by the caller also change this property.
		return mResourceTypes;
	}


	/**
	 * Checks if this property contains a specific resource type.
	 * 
	 * @param type
	 *            The resource type to check.
	 * @return <code>true</code> if the resource type is contained, <code>false</code> otherwise.
	 */
	public boolean containsType(String type)
	{
		return mResourceTypes.contains(type);
	}


	@Override
	public void startElement(String namespaceURI, String localName, String name, Attributes atts) throws SAXException
	{
		switch (mParserStatus)
		{
			case PARSER_START:
				// The namespace must match exactly, but the local name is compared ignoring case.
				if (namespaceURI.equals(PROPERTY_NAMESPACE) && localName.equalsIgnoreCase(PROPERTY_NAME))
				{
					mParserStatus = PARSER_RESOURCETYPE;
				}
				break;

			case PARSER_RESOURCETYPE:
				// Each direct child becomes one entry: namespace, a colon, then the lowercased
				// local name. Namespace "DAV:" and "Collection" give "DAV::collection", with two
				// colons.
				mResourceTypes.add(namespaceURI + ":" + localName.toLowerCase());
				mParserStatus = PARSER_RESOURCETYPE_NAME;
				break;

			// A type element may not have children, so any third level of nesting ends parsing.
			case PARSER_RESOURCETYPE_NAME:
				// resource type elements must not have children
				throw new SAXException("unxecpected child node of privilege");
			default:
				break;
		}
	}


	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		switch (mParserStatus)
		{
			// The closing resourcetype tag must arrive while in RESOURCETYPE; any closing tag
			// after that throws.
			case PARSER_START:
				// this shouldn't happen
				throw new SAXException("Got closing tag after all tags were closed!");

			case PARSER_RESOURCETYPE:
				if (uri.equals(PROPERTY_NAMESPACE) && localName.equalsIgnoreCase(PROPERTY_NAME))
				{
					mParserStatus = PARSER_START;
				}
				break;

			// Any closing tag here is taken as the end of the type element, whatever its name.
			case PARSER_RESOURCETYPE_NAME:
				mParserStatus = PARSER_RESOURCETYPE;
				break;
			default:
				break;
		}
	}


	@Override
	public void characters(char[] ch, int start, int length)
	{
		// nothing to do here

	}


	@Override
	public void copyFrom(DavProperty other)
	{
		super.copyFrom(other);
		// Merges rather than replaces: types already in this set are kept. A property of another
		// class contributes only what super.copyFrom copies.
		if (DavResourceType.class.isInstance(other))
		{
			mResourceTypes.addAll(((DavResourceType) other).mResourceTypes);
		}
	}

}
