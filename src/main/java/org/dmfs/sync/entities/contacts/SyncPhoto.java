package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A SyncPhoto represents the photo of a contact.
 */
public interface SyncPhoto extends SyncEntity
{
	public byte[] getImageBytes();

	public String getImageUrl();

	public String getClipRect();
}
