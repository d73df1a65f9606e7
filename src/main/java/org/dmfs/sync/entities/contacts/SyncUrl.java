package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A SyncUrl represents a website of a contact.
 */
public interface SyncUrl extends SyncEntity
{
	public String getUrl();

	public int getTypeCode();

	public String getCustomType();
}
