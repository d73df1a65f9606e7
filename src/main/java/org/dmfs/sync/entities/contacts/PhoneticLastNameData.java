package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A PhoneticLastNameData represents the phonetic last name of a contact.
 */
public interface PhoneticLastNameData extends SyncEntity
{
	public String getPhoneticLastName();
}
