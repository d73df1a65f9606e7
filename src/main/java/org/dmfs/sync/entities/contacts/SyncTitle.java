package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A SyncTitle represents the job title of a contact.
 */
public interface SyncTitle extends SyncEntity
{
	public String getTitle();
}
