/*
 * Declares a sync entity holding one string and the key strings naming which field, such as title
 * or organizer, it holds.
 */
package org.dmfs.sync.entities.calendar;

import org.dmfs.sync.entities.SyncEntity;

/**
 *         A SyncTextValue represents an item's text value.
 * 
 */

public interface SyncTextValue extends SyncEntity
{
	public final static String TAG = "org.dmfs.sync.entities.calendar.SyncTextValue";

	/**
	 * Keys are TAG, a colon and a suffix, so SOURCE_TITLE ends in ":TITLE"; the differing TAG
	 * prefix keeps them distinct from other value types' keys.
	 */
	public final static String SOURCE_TITLE = TAG + ":TITLE";

	public final static String SOURCE_DESCRIPTION = TAG + ":DESCRIPTION";

	public final static String SOURCE_LOCATION = TAG + ":LOCATION";

	public final static String SOURCE_RRULE = TAG + ":RRULE";

	public final static String SOURCE_EXRULE = TAG + ":EXRULE";

	public final static String SOURCE_TIMEZONE = TAG + ":TIMEZONE";

	public final static String SOURCE_DURATION = TAG + ":DURATION";

	public final static String SOURCE_ORGANIZER = TAG + ":ORGANIZER";

	public final static String SOURCE_ORGANIZER_NAME = TAG + ":ORGANIZER_NAME";


	public String getTextValue();

}
