package org.dmfs.android.columns.mappings;

import org.dmfs.android.columns.types.BooleanColumn;
import org.dmfs.xml.Property;


/**
 * Maps a {@link Boolean} value to a flag column.
 */
public final class BooleanMapping extends ValueMapping
{
	public BooleanMapping(Property key, BooleanColumn column)
	{
		super(key, column);
	}
}
