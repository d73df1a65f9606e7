/*
 * Holds two icon resource ids as fixed integer constants.
 */
package org.dmfs.carddav.lib;

public final class ResIdsIcon
{
	public final static int iconLog = 2130837645;

	public final static int iconFolder = 2130837663;
}
