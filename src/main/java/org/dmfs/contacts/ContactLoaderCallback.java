package org.dmfs.contacts;

import android.database.Cursor;

/**
 * Callback interface to collect contacts from Android Contacts Provider. Each callback receives a cursor which can be used to read the current row.
 */
public interface ContactLoaderCallback
{

	/**
	 * This method is called by ContactsManager.loadContact().
	 * 
	 * @param c
	 *            The cursor which contains the current row.
	 */
	public void loadEntityFromCursor(Cursor c);


	/**
	 * This method is called by ContactsManager.loadContacts(), where only base information is read from ContactsProvider.
	 * 
	 * @param c
	 *            The cursor which contains the current row.
	 */
	public void loadRawContactFromCursor(Cursor c);

}
