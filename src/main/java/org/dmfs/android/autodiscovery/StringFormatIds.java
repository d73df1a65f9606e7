package org.dmfs.android.autodiscovery;

/**
 * Format strings take one argument: the domain or the host.
 */
public final class StringFormatIds
{
	public final static int stringFormatFound = 0x7f0e003f;

	public final static int stringFormatHost = 0x7f0e003e;
}
