package org.dmfs.carddav.lib;

public final class ResIdsView
{
	public final static int settingsButton = R.id.settingsButton;
}
