package org.dmfs.contacts;

/**
 * Implementors give access to the contacts in a specific account.
 *
 */
public interface IContactSource
{
	public void loadContacts(ContactLoaderCallback callback);


	/**
	 * Loaded data reaches the caller through the callback, not through the return value.
	 */
	public boolean loadContact(long rowId, ContactLoaderCallback callback);


	public ContactEditor getContactEditor();


	public ContactEditor getContactEditor(long rowId);


	public ContactEditor getContactEditor(String sourceId);
}
