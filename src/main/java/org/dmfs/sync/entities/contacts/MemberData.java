package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A MemberData represents a member (by UID) of a group.
 */
public interface MemberData extends SyncEntity
{
	public String getUid();
}
