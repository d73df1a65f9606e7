/*
 * Checks that the address-book provider, created with no addressbooks.xml on disk, rebuilds its
 * table from the extras stored for an address-book account. The test writes one book's values
 * through AccountExtrasCache, registers the master and the local account, and then twice deletes
 * the file and creates a fresh provider. Both passes expect the same row. The second pass covers a
 * table that was rebuilt in memory but never written out.
 */
package org.dmfs.android.provider.addressbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.dmfs.carddav.lib.CardDavAddressbookProvider;
import org.dmfs.carddav.lib.CardDavAddressbookProviderTest;
import org.dmfs.stubs.ContactsProviderStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;


/**
 * The table rebuilt from the account extras of the address-book accounts when the provider has no table (an older version kept them there, or
 * the table was not saved).
 */
@RunWith(RobolectricTestRunner.class)
public class AddressbookRebuildTest
{
	@Test
	public void aRebuildKeepsTheBooksOfTheAccountExtras() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Registers a provider for the contacts authority, as the extras cache works through the
		// content resolver.
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		AccountManager accountManager = AccountManager.get(context);
		Account master = new Account("user", "org.dmfs.carddav.account");
		Account local = new Account("Work (user)", "org.dmfs.carddav.addressbook");
		AccountExtrasCache extras = new AccountExtrasCache(context.getContentResolver(), local);
		ContentValues values = extras.getValues();
		// _id is stored as the string "3" and read back from the rebuilt row as the int 3.
		values.put("_id", "3");
		values.put("account_name", master.name);
		values.put("account_type", master.type);
		values.put("name", "Work");
		values.put("source", "/user/work/");
		// The values edited through getValues() are written by commit.
		extras.commit();
		accountManager.addAccountExplicitly(master, "secret", null);
		accountManager.addAccountExplicitly(local, "", null);

		for (int run = 0; run < 2; ++run)
		{
			// a provider without its table, the second time as if the table of the first had not been saved
			CardDavAddressbookProviderTest.idleProviderThread();
			// The file lies under the files dir in org.dmfs.android.provider.addressbook; deleting
			// it forces the next provider to start without a table.
			new File(new File(context.getFilesDir(), "org.dmfs.android.provider.addressbook"), "addressbooks.xml").delete();
			CardDavAddressbookProvider provider = Robolectric.buildContentProvider(CardDavAddressbookProvider.class).create().get();

			// The rebuild must leave the local account in place; the run index in the message
			// tells which pass failed.
			assertTrue("run " + run, Arrays.asList(accountManager.getAccountsByType(local.type)).contains(local));
			Cursor cursor = provider.query(AddressbookContract.getContentUri(AddressbookProvider.getAuthority(context)),
				new String[] { "_id", "name", "source", "_account_name" }, null, null, null);
			assertTrue(cursor.moveToFirst());
			// Columns follow the projection order _id, name, source, _account_name; the last holds
			// the local account's name, not the master name stored in the extras.
			assertEquals(3, cursor.getInt(0));
			assertEquals("Work", cursor.getString(1));
			assertEquals("/user/work/", cursor.getString(2));
			assertEquals(local.name, cursor.getString(3));
			cursor.close();
		}
	}
}
