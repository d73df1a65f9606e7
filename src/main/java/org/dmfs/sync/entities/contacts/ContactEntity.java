package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A ContactEntity represents a contact or a group. Its members are the data items (phones, emails, ...) of a contact or the members and the display
 * name of a group. Its {@link #getSyncType()} is its source URL, {@link #getAlternateId()} its UID, {@link #getGroupKey()} its group type.
 */
public interface ContactEntity extends SyncEntity
{
	public boolean isGroup();


	/**
	 * Returns the entity tag of the server entry (stored with a local entity).
	 */
	public String getEtag();


	public SyncEntity[] getMemberArray();
}
