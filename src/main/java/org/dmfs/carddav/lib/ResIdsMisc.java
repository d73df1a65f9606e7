/*
 * Holds one resource id, read through miscId, as a fixed integer constant.
 */
package org.dmfs.carddav.lib;

public final class ResIdsMisc
{

	public final static int miscId = 2131689841;
}
