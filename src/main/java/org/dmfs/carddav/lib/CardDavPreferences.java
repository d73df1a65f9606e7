package org.dmfs.carddav.lib;

public final class CardDavPreferences
{
	public final static int aboutText = R.string.aboutText;
}
