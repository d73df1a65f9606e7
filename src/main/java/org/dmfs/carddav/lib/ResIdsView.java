/*
 * View ids of the about menu item and the settings button.
 */
package org.dmfs.carddav.lib;

public final class ResIdsView
{
	public final static int menuAbout = R.id.menu_about;

	public final static int settingsButton = R.id.settingsButton;
}
