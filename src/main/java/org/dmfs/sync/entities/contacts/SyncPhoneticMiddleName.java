package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A SyncPhoneticMiddleName represents the phonetic middle name of a contact.
 */
public interface SyncPhoneticMiddleName extends SyncEntity
{
	public String getValue();
}
