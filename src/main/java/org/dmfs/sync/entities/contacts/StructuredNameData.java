package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A StructuredNameData represents the structured name of a contact.
 */
public interface StructuredNameData extends SyncEntity
{
	public String getGivenName();

	public String getFamilyName();

	public String getMiddleName();

	public String getPrefix();

	public String getSuffix();
}
