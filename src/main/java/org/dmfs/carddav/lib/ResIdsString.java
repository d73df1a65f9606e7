package org.dmfs.carddav.lib;

public final class ResIdsString
{

	public final static int menuAccountChooser = 2131886081;

	public final static int stringSummary = 2131886082;

	public final static int stringError = 2131886085;
}
