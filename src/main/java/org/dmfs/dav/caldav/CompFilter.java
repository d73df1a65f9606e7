/*
 * Builds a CalDAV comp-filter element carrying the given component name as its name attribute.
 */
package org.dmfs.dav.caldav;

import java.io.IOException;

/**
 * A comp-filter element.
 *
 */
public class CompFilter extends AbstractFilter
{
	public CompFilter(String name) throws IOException
	{
		super("comp-filter");
		addAttribute("name", name);
	}
}
