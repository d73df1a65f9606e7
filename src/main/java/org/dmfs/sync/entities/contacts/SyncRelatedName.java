package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A SyncRelatedName represents a related person of a contact.
 */
public interface SyncRelatedName extends SyncEntity
{
	public String getName();

	public int getTypeCode();

	public String getCustomType();
}
