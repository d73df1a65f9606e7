package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A SyncCategories represents one category (group membership) of a contact.
 */
public interface SyncCategories extends SyncEntity
{
	public String getCategory();
}
