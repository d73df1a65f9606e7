/*
 * Declares a sync entity holding a list of android.text.format.Time values, keyed for exception
 * dates or recurrence dates.
 */
package org.dmfs.sync.entities.calendar;

import android.text.format.Time;

import java.util.List;

import org.dmfs.sync.entities.SyncEntity;

/**

 *         A SyncTimeListValue represents an item's time list value.
 * 
 */

public interface SyncTimeListValue extends SyncEntity
{
	public final static String TAG = "org.dmfs.sync.entities.calendar.SyncTimeListValue";

	/**
	 * Key is TAG followed by ":EXDATE".
	 */
	public final static String SOURCE_EXDATE = TAG + ":EXDATE";

	public final static String SOURCE_RDATE = TAG + ":RDATE";


	public List<Time> getTimeListValue();

}
