package org.dmfs.contacts;

/**
 * Implementors give access to the contacts in a specific account.
 *
 */
public interface ContactEditorProvider
{
	/**
	 * Loaded data reaches the caller through the loader, not through the return value.
	 */
	public boolean loadMembers(long rowId, CursorLoader loader);


	public ContactEditor newGroup();


	public ContactEditor getGroup(long rowId);


	public ContactEditor getGroupBySource(String sourceId);
}
