package org.dmfs.carddav.lib;

public final class ResIdsView
{
<<<<<<< HEAD
	public final static int menuAbout = R.id.menu_about;
=======
	public final static int settingsButton = R.id.settingsButton;
>>>>>>> main
}
