/*
 * Declares a sync entity holding one int and the key strings naming which item field it holds.
 */
package org.dmfs.sync.entities.calendar;

import org.dmfs.sync.entities.SyncEntity;

/**
 *         A SyncIntValue represents an item's integer value.
 * 
 */

public interface SyncIntValue extends SyncEntity
{
	public final static String TAG = "org.dmfs.sync.entities.calendar.SyncIntValue";

	public final static String SOURCE_PERCENT_COMPLETE = TAG + ":PERCENT_COMPLETE";

	/**
	 * This key's suffix is ":VISIBILITY", so its string differs from the constant's name.
	 */
	public final static String SOURCE_TRANSPARENCY = TAG + ":VISIBILITY";

	public final static String SOURCE_PRIVACY = TAG + ":PRIVACY";

	public final static String SOURCE_PRIORITY = TAG + ":PRIORITY";

	public final static String SOURCE_STATUS = TAG + ":STATUS";


	public int getIntValue();

}
