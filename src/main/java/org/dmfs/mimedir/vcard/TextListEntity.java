package org.dmfs.mimedir.vcard;

import java.util.List;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.exceptions.MimeDirFormatException;

/**
 * A vCard property whose value is a list of texts (CATEGORIES, NICKNAME).
 */
public class TextListEntity extends TextEntity
{

	public TextListEntity(ContentLine contentLine)
	{
		super(contentLine);
	}


	/**
	 * Returns the values, split at each unescaped separator.
	 */
	public String[] getValues(String separator) throws MimeDirFormatException
	{
		List<String> values = split(getRawValue(), separator.charAt(0));
		return values.toArray(new String[values.size()]);
	}
}
