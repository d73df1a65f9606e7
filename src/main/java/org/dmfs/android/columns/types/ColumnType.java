package org.dmfs.android.columns.types;

import android.content.ContentValues;
import android.database.Cursor;


/**
 * A column of a table and the type of its values.
 */
public interface ColumnType
{
	/**
	 * Returns the value of this column in the current row of the cursor, <code>null</code> if the cursor has no such column.
	 */
	public Object get(Cursor cursor);


	/**
	 * Puts the value into this column of the values.
	 */
	public void put(ContentValues values, Object value);
}
