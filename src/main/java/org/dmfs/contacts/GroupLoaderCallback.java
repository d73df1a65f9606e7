package org.dmfs.contacts;

import android.database.Cursor;

/**
 * Interface for group loader callbacks
 * 
 */
public interface GroupLoaderCallback
{
	/**
	 * Handles a cursor from a group query
	 * 
	 * @param cursor
	 */
	public void loadGroupFromCursor(Cursor cursor);

	/**
	 * Handles a cursor from a member query
	 * 
	 * @param cursor
	 */
	public void loadMemberFromCursor(Cursor cursor);
}
