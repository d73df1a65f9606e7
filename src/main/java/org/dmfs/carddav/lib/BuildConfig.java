package org.dmfs.carddav.lib;

/**
 * Resource ids of the accepted device signatures (string arrays), one per device property the sync checks.
 */
public final class BuildConfig
{
	public final static int CN = R.array.CN;

	public final static int CN2 = R.array.CN2;

	public final static int CN3 = R.array.CN3;

	public final static int CN4 = R.array.CN4;
}
