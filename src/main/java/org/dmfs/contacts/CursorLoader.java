package org.dmfs.contacts;

import android.database.Cursor;

/**
 * Interface for loader callbacks, collecting contacts, groups and their rows from the Android Contacts Provider. Each callback receives a cursor
 * which can be used to read the current row.
 * 
 */
public interface CursorLoader
{
	/**
	 * Handles a cursor from a raw contact query, where only base information is read from ContactsProvider.
	 * 
	 * @param cursor
	 *            The cursor which contains the current row.
	 */
	public void loadContact(Cursor cursor);


	/**
	 * Handles a cursor from a group query
	 * 
	 * @param cursor
	 */
	public void loadGroup(Cursor cursor);


	/**
	 * Handles a cursor from a data query of a raw contact.
	 * 
	 * @param cursor
	 *            The cursor which contains the current row.
	 */
	public void loadDataItems(Cursor cursor);


	/**
	 * Handles a cursor from a member query
	 * 
	 * @param cursor
	 */
	public void loadMember(Cursor cursor);
}
