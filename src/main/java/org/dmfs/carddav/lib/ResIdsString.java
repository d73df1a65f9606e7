/*
 * Exposes one menu resource id and two string resource ids as public integer constants.
 */
package org.dmfs.carddav.lib;

public final class ResIdsString
{

	public final static int menuAccountChooser = R.menu.account_chooser;

	public final static int stringSummary = 2131886082;

	public final static int stringError = 2131886085;
}
