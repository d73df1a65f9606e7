/*
 * Gives short names to the layout resources of the entity fragment, the account sync screen and
 * the collection headers.
 */
package org.dmfs.android.authorityservices;

final class LayoutIds
{
	final static int entityFragment = R.layout.authorityservices_entity_fragment;
	final static int accountSyncFragment = R.layout.authorityservices_account_sync;
	final static int collectionListItem = R.layout.authorityservices_collection_header;
}
