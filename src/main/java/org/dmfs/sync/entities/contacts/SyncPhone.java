package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A SyncPhone represents a phone number of a contact.
 */
public interface SyncPhone extends SyncEntity
{
	public String getNumber();

	public int getTypeCode();

	public String getCustomType();
}
