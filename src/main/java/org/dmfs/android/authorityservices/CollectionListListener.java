package org.dmfs.android.authorityservices;

/**
 * Told when a collection list changes.
 */
interface CollectionListListener
{
	public void onListChanged();
}
