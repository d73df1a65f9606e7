package org.dmfs.dav;

import java.util.Map;

import org.dmfs.xml.parser.Reusable;


/**
 * A reusable element that holds a {@link Map} of {@link org.dmfs.xml.Property}s to values.
 */
public abstract class PropertyBag implements Reusable
{
	/**
	 * The properties and their values, may be <code>null</code>.
	 */
	public Map properties;
}
