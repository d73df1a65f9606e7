package org.dmfs.android.authorityservices;

/**
 * Resource ids.
 */
public final class ResourceIds
{
	/**
	 * Literal ids; they must equal the ids the packaged resources receive.
	 */
	public final static int toolbarColor = 0x7f0a0045;
	public final static int statusBarColor = 0x7f0a0046;
}
