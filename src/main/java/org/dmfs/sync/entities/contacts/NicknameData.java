package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A NicknameData represents the nickname of a contact.
 */
public interface NicknameData extends SyncEntity
{
	public String getNickname();
}
