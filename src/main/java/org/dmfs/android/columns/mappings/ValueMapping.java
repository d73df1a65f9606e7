/*
 * Base of the single-column mappings: it moves one map entry between a cursor row and content
 * values through its column type, and subclasses only fix that type.
 */
package org.dmfs.android.columns.mappings;

import java.util.Map;

import org.dmfs.android.columns.types.ColumnType;
import org.dmfs.xml.Property;

import android.content.ContentValues;
import android.database.Cursor;


/**
 * Maps the value of a key to one column.
 */
class ValueMapping implements ColumnMapping
{
	private final Property mKey;
	private final ColumnType mColumn;


	ValueMapping(Property key, ColumnType column)
	{
		mKey = key;
		mColumn = column;
	}


	@Override
	public final boolean fromCursor(Cursor cursor, Map values)
	{
		Object value = mColumn.get(cursor);
		Object old = values.put(mKey, value);
		// Values equal by equals count as unchanged, and so does a null that replaces a missing or
		// null entry.
		return value == null ? old != null : !value.equals(old);
	}


	@Override
	public final void toContentValues(Map values, ContentValues contentValues)
	{
		if (values.containsKey(mKey))
		{
			mColumn.put(contentValues, values.get(mKey));
		}
	}
}
