package org.dmfs.contacts;

/**
 * Implementors give access to the groups in a specific account.
 *
 */
public interface GroupEditorProvider
{
	public void loadGroups(CursorLoader loader);


	/**
	 * The boolean reports whether loading succeeded; members arrive through the loader.
	 */
	public boolean loadMembers(long rowId, CursorLoader loader);


	public GroupEditor newGroup();


	public GroupEditor getGroup(long rowId);


	public GroupEditor getGroupBySource(String sourceId);
}
