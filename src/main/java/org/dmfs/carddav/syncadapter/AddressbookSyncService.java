package org.dmfs.carddav.syncadapter;

/**
 * Hosts the {@link SyncAdapter} for the address-book provider of the CardDAV accounts, where a sync with <code>org.dmfs.SYNC_COLLECTIONS</code> finds
 * the address books (xml/syncadapter_addressbooks).
 */
public class AddressbookSyncService extends SyncService
{
}
