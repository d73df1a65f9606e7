/*
 * Declares a sync entity holding one boolean and the key strings naming which field it holds.
 */
package org.dmfs.sync.entities.calendar;

import org.dmfs.sync.entities.SyncEntity;

/**
 *         A SyncBoolValue represents an item's boolean value.
 * 
 */

public interface SyncBoolValue extends SyncEntity
{
	public final static String TAG = "org.dmfs.sync.entities.calendar.SyncBoolValue";

	/**
	 * Keys join TAG, a colon and a suffix.
	 */
	public final static String SOURCE_IS_ALLDAY = TAG + ":IS_ALLDAY";

	public final static String SOURCE_IS_EXCEPTION = TAG + ":IS_EXCEPTION";

	public final static String SOURCE_IS_ORIG_ALLDAY = TAG + ":IS_ORIG_ALLDAY";


	public boolean getBooleanValue();

}
