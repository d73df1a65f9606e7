package org.dmfs.carddav.lib;

public final class ResIdsDialog
{
	public final static int dialogButtonId = 2131361863;
}
