package org.dmfs.android.contactutils.gui;

/**
 * The host of a {@link ContactSelectionFragment}.
 */
public interface ContactsSelectionInterface
{
	/**
	 * The user is done selecting contacts.
	 * 
	 * @param contactIds
	 *            the ids of the checked contacts
	 */
	public void onContactsSelected(long[] contactIds);
}
