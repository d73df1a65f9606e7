/*
 * Supplies the default column values for new address book rows from the account's stored user
 * data.
 */
package org.dmfs.carddav.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;

import org.dmfs.android.provider.addressbooks.AddressbookProvider;

/**
 * A {@link AddressbookProvider} that sets the sync data to some default values.
 * 
 */
public class CardDavAddressbookProvider extends AddressbookProvider
{

	@Override
	public final ContentValues getDefaultValues(Context context, Account account)
	{
		AccountManager accountManager = AccountManager.get(context);

		// source comes from address_book_url and sync_version from SYNCTOKEN; a missing user data
		// key puts null into its column.
		ContentValues addressbook = new ContentValues(8);
		addressbook.put("source", accountManager.getUserData(account, "address_book_url")); // source
		addressbook.put("sync_version", accountManager.getUserData(account, "SYNCTOKEN")); // sync_version
		return addressbook;
	}
}
