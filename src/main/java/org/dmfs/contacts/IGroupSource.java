package org.dmfs.contacts;

/**
 * Implementors give access to the groups in a specific account.
 *
 */
public interface IGroupSource
{
	public void loadGroups(GroupLoaderCallback callback);


	/**
	 * The boolean reports whether loading succeeded; members arrive through the callback.
	 */
	public boolean loadGroupMembers(long rowId, GroupLoaderCallback callback);


	public GroupEditor getGroupEditor();


	public GroupEditor getGroupEditor(long rowId);


	public GroupEditor getGroupEditor(String sourceId);
}
