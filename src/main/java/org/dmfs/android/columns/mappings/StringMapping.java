package org.dmfs.android.columns.mappings;

import org.dmfs.android.columns.types.StringColumn;
import org.dmfs.xml.Property;


/**
 * Maps a text value to a text column.
 */
public final class StringMapping extends ValueMapping
{
	public StringMapping(Property key, StringColumn column)
	{
		super(key, column);
	}
}
