/*
 * Exposes the layout ids of the contact copy screens as constants taken from the sync app's
 * generated R class.
 */
package org.dmfs.android.contactutils;

import org.dmfs.carddav.sync.R;


/**
 * Class to access layout resources.
 * 
 */
public final class LayoutResources
{
	public final static int copyAllContactsActivity = R.layout.copy_all_contacts_activity;

	public final static int copyProgressFragment = R.layout.copy_progress_fragment;

	public final static int contactSelectionFragment = R.layout.contact_selection_fragment;
}
