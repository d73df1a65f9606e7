package org.dmfs.android.contactutils;

import org.dmfs.carddav.sync.R;


/**
 * Class to access menu resources.
 * 
 */
public final class MenuResources
{
	public final static int contactSelection = R.menu.contact_selection;
}
