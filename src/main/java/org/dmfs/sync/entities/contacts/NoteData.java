package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A NoteData represents the note of a contact.
 */
public interface NoteData extends SyncEntity
{
	public String getNote();
}
