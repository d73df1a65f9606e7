/*
 * Names the sync settings and sync now menu item ids.
 */
package org.dmfs.android.authorityservices;

final class MenuItemIds
{
	final static int syncSettings = R.id.syncSettings;
	final static int syncNow = R.id.syncNow;
}
