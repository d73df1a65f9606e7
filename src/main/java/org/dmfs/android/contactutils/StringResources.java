/*
 * Exposes the string ids of the contact copy screens and notifications as constants taken from the
 * sync app's generated R class.
 */
package org.dmfs.android.contactutils;

import org.dmfs.carddav.sync.R;


/**
 * Class to access string resources.
 * 
 */
public final class StringResources
{
	public final static int continueInBackground = R.string.copy_continue_in_background;

	public final static int done = R.string.copy_done;

	public final static int copyComplete = R.string.copy_complete;

	/**
	 * A format with the copied and the total count.
	 */
	public final static int copyProgress = R.string.copy_progress;

	public final static int copyWaiting = R.string.copy_waiting;

	public final static int notificationTitle = R.string.copy_notification_title;

	/**
	 * Titles of the two selection steps: the destination account and the source accounts.
	 */
	public final static int selectDestinationTitle = R.string.copy_select_destination;

	public final static int selectSourcesTitle = R.string.copy_select_sources;
}
