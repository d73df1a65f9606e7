/*
 * Reads and writes text through a named column, and a missing column reads as null.
 */
package org.dmfs.android.columns.types;

import android.content.ContentValues;
import android.database.Cursor;


/**
 * A text column.
 */
public final class StringColumn implements ColumnType
{
	private final String mName;


	public StringColumn(String name)
	{
		mName = name;
	}


	@Override
	public Object get(Cursor cursor)
	{
		int index = cursor.getColumnIndex(mName);
		return index < 0 ? null : cursor.getString(index);
	}


	@Override
	public void put(ContentValues values, Object value)
	{
		// The value must be a String or null, because any other type fails the cast.
		values.put(mName, (String) value);
	}
}
