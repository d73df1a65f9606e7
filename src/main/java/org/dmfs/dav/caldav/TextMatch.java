package org.dmfs.dav.caldav;

import java.io.IOException;

import org.dmfs.xmlserializer.InvalidStateException;
import org.dmfs.xmlserializer.InvalidValueException;

/**
 * The filter text-match element.
 *
 */
public class TextMatch extends AbstractFilter
{
	/**
	 * text becomes the element's content, not an attribute. No match options are set.
	 */
	public TextMatch(String text) throws InvalidStateException, IOException, InvalidValueException
	{
		super("text-match");
		addText(text);
	}

}
