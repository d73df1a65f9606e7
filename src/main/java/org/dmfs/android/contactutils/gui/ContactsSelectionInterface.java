package org.dmfs.android.contactutils.gui;

/**
 * The host of a {@link ContactSelectionFragment}.
 */
public interface ContactsSelectionInterface
{
	/**
	 * The user is done selecting contacts.
	 */
	public void onContactsSelected();
}
