/*
 * Reads and writes flags through an integer column, taking any value above zero as true.
 */
package org.dmfs.android.columns.types;

import android.content.ContentValues;
import android.database.Cursor;


/**
 * A column of flags, stored as 1 and 0.
 */
public final class BooleanColumn implements ColumnType
{
	private final String mName;


	public BooleanColumn(String name)
	{
		mName = name;
	}


	@Override
	public Object get(Cursor cursor)
	{
		int index = cursor.getColumnIndex(mName);
		// A missing column or SQL NULL gives null. Otherwise 2 reads as true, and 0 or -1 as
		// false.
		return index < 0 || cursor.isNull(index) ? null : cursor.getInt(index) > 0;
	}


	@Override
	public void put(ContentValues values, Object value)
	{
		// Null is stored as NULL, true as 1 and false as 0.
		values.put(mName, value == null ? null : (Boolean) value ? 1 : 0);
	}
}
