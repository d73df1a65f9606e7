package org.dmfs.android.columns.mappings;

import java.util.Map;

import android.content.ContentValues;
import android.database.Cursor;


/**
 * Maps a settings value to the column(s) it is stored in.
 */
public interface ColumnMapping
{
	/**
	 * Reads the value from the current row of the cursor into the map, returns whether it changed.
	 */
	public boolean fromCursor(Cursor cursor, Map values);


	/**
	 * Writes the value of the map, if it holds one, into the columns of the content values.
	 */
	public void toContentValues(Map values, ContentValues contentValues);
}
