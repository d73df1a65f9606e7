package org.dmfs.dav;

import org.dmfs.xml.parser.ParseContext;


/**
 * The {@link ParseContext} for WebDAV responses. Responses are parsed leniently: missing elements that servers tend to omit get defaults.
 */
public final class PropertyContext extends ParseContext
{

	/**
	 * Whether responses must follow the specification strictly.
	 * 
	 * @return <code>false</code>, server responses are parsed leniently.
	 */
	public boolean isStrict()
	{
		return false;
	}
}
