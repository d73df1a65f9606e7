/*
 * Declares a sync entity holding one android.text.format.Time and the key strings naming which
 * time field, such as start, due or completion, it holds.
 */
package org.dmfs.sync.entities.calendar;

import android.text.format.Time;

import org.dmfs.sync.entities.SyncEntity;

/**
 * 
 *         A SyncTimeValue represents an item's time value.
 * 
 */

public interface SyncTimeValue extends SyncEntity
{
	public final static String TAG = "org.dmfs.sync.entities.calendar.SyncTimeValue";

	/**
	 * Each key is TAG plus a colon and a suffix.
	 */
	public final static String SOURCE_START = TAG + ":START";

	public final static String SOURCE_END = TAG + ":END";

	public final static String SOURCE_COMPLETED = TAG + ":COMPLETED";

	public final static String SOURCE_CREATED = TAG + ":CREATED";

	/**
	 * Suffix is ":MODIFIED", not ":LAST_MODIFIED", so the string differs from the constant's name.
	 */
	public final static String SOURCE_LAST_MODIFIED = TAG + ":MODIFIED";

	public final static String SOURCE_DUE = TAG + ":DUE";

	public final static String SOURCE_REND = TAG + ":REND";

	public final static String SOURCE_RECCURENCE_ID = TAG + ":RECURRENCE_ID";


	/**
	 * get the time
	 * 
	 * @return time item
	 */
	public Time getTimeValue();

}
