package org.dmfs.carddav.lib;

public final class ResIdsDialog
{
	public final static int addressbookCheckColor = 2131361863;
}
