/*
 * Builds a CalDAV text-match element with the given string added as an XmlText child.
 */
package org.dmfs.dav.caldav;

import java.io.IOException;

import org.dmfs.xml.XmlText;

/**
 * The filter text-match element.
 *
 */
public class TextMatch extends AbstractFilter
{
	public TextMatch(String text) throws IOException
	{
		super("text-match");
		addChild(new XmlText(text));
	}

}
