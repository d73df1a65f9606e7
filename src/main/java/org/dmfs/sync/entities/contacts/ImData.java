package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A ImData represents an instant messaging address of a contact.
 */
public interface ImData extends SyncEntity
{
	public int getType();

	public String getHandle();

	public int getProtocol();

	public String getCustomProtocol();
}
