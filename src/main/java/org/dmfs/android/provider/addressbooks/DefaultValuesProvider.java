package org.dmfs.android.provider.addressbooks;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;


/**
 * Provides the initial values of the addressbook of a master account.
 */
public interface DefaultValuesProvider
{
	/**
	 * Returns the default values for a new addressbook of the given account or <code>null</code>.
	 */
	public ContentValues getDefaultValues(Context context, Account account);
}
