package org.dmfs.carddav.lib;

public final class ResIdsLayout
{
	public final static int accountChooser = R.layout.account_chooser;

	public final static int accountItem = R.layout.account_item;
}
