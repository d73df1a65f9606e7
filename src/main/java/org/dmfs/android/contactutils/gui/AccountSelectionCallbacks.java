package org.dmfs.android.contactutils.gui;

import android.accounts.Account;


/**
 * The host of an {@link AccountSelectionFragment}.
 */
public interface AccountSelectionCallbacks
{
	/**
	 * The accounts selected in the fragment of the given id, after each change of the selection.
	 */
	public void onAccountsLoaded(int id, Account[] accounts);


	/**
	 * The fragment of the given id is shown.
	 */
	public void onModeChanged(int id);
}
