package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A OrganizationData represents the organization (company and department) of a contact.
 */
public interface OrganizationData extends SyncEntity
{
	public String getOrganizationName();

	public String getDepartment();
}
