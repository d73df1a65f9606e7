package org.dmfs.android.authorityservices;

/**
 * Resource ids.
 */
public final class ResourceIds
{
	/**
	 * The toolbar and status bar colours used while the entity has no colour of its own.
	 */
	public final static int toolbarColor = R.color.authorityservices_toolbar;
	public final static int statusBarColor = R.color.authorityservices_status_bar;
}
