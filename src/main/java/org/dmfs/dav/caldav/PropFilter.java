package org.dmfs.dav.caldav;

import java.io.IOException;

/**
 * A filter selecting certain properties.
 *
 */
public class PropFilter extends AbstractFilter
{
	/**
	 * name is written as the attribute naming the property to test, such as "UID".
	 */
	public PropFilter(String name) throws IOException
	{
		super("prop-filter");
		addAttribute("name", name);
	}
}
