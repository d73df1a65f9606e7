package org.dmfs.android.authorityservices;

/**
 * Resource ids.
 */
public final class ResourceIds
{
	/**
	 * Literal ids; they must equal the ids the packaged resources receive.
	 */
	public final static int fragmentLayout = 0x7f0a0045;
	public final static int itemLayout = 0x7f0a0046;
}
