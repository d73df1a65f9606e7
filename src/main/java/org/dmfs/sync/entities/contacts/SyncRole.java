package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A SyncRole represents the role of a contact in its organization.
 */
public interface SyncRole extends SyncEntity
{
	public String getRole();
}
