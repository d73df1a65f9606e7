/*
 * Exposes the ids of the contact copy views and menu items as constants taken from the sync app's
 * generated R class.
 */
package org.dmfs.android.contactutils;

import org.dmfs.carddav.sync.R;


/**
 * Class to access view and menu item ids.
 * 
 */
public final class ViewIds
{
	public final static int fragmentContainer = R.id.copy_fragment_container;

	/**
	 * The options section, the merge options check box and the merge options section it belongs
	 * to.
	 */
	public final static int optionsLayout = R.id.copy_options;

	public final static int mergeOptionsCheck = R.id.copy_merge_options_check;

	public final static int mergeOptionsLayout = R.id.copy_merge_options;

	public final static int overridePhotosCheck = R.id.copy_override_photos;

	public final static int copyButton = R.id.copy_button;

	public final static int cancelButton = R.id.copy_cancel_button;

	/**
	 * Menu item ids that check all contacts or none in the selection list.
	 */
	public final static int selectAll = R.id.copy_select_all;

	public final static int selectNone = R.id.copy_select_none;
}
