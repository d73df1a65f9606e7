package org.dmfs.dav.caldav;

import org.dmfs.xml.XmlElement;

/**
 * Base class for all caldav filters.
 *
 */
public abstract class AbstractFilter extends XmlElement
{
	public AbstractFilter(String name)
	{
		// All filter elements share the CalDAV namespace. Subclasses supply only the local name.
		super("urn:ietf:params:xml:ns:caldav", name);
	}
}
