package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A PhoneticFirstNameData represents the phonetic first name of a contact.
 */
public interface PhoneticFirstNameData extends SyncEntity
{
	public String getPhoneticFirstName();
}
