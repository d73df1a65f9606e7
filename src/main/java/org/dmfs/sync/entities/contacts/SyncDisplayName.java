package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A SyncDisplayName represents the display name of a contact or group.
 */
public interface SyncDisplayName extends SyncEntity
{
	public String getDisplayName();
}
