/*
 * Runs the discovery half of an address-book sync against a local radicale server. A CardDavClient
 * set up like the sync's finds the user's books, ContactsManager inserts them into the app's
 * address-book provider, and a ContentResolver reads the rows back. The account must be added,
 * with the provider's account updates routed through the main looper, before any insert. The
 * looper is idled after adding the account and after the inserts, so posted updates run.
 */
package org.dmfs.carddav.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.android.authenticator.credentials.Credentials;
import org.dmfs.contacts.AddressBookCursor;
import org.dmfs.contacts.ContactsManager;
import org.dmfs.dav.AccountAuthHeaderFactory;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.RadicaleServer;
import org.dmfs.dav.TrustStoreLoader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;


/**
 * Discovery of an account's address books on radicale into the address-book provider, by the client calls and provider inserts of the sync's
 * SYNC_COLLECTIONS run (carddav SyncAdapter.doSync: findAddressbooks, then ContactsManager.queryGroups and insertGroup).
 */
@RunWith(RobolectricTestRunner.class)
public class AddressbookDiscoveryTest
{
	/**
	 * Restarted for each test, with user alice and the two books contacts and work.
	 */
	private RadicaleServer server;


	@Before
	public void setUp() throws Exception
	{
		server = RadicaleServer.start("alice", "secret");
		server.createAddressbook("contacts", "Contacts");
		server.createAddressbook("work", "Work");
	}


	@After
	public void tearDown() throws Exception
	{
		server.stop();
	}


	@Test
	public void discoveryFillsTheProviderWithTheBooks() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		String authority = context.getString(CardDavPreferences.addressbooksAuthority);
		// Must run before the account is added, so the provider learns of it through the main
		// looper and not inside the insert; the idle that follows delivers it.
		CardDavAddressbookProviderTest.dispatchAccountUpdatesLater(context, authority);
		Account account = new Account("alice", "org.dmfs.carddav.account");
		AccountManager.get(context).addAccountExplicitly(account, "secret", null);
		ShadowLooper.idleMainLooper();

		// Set up like the sync's client: user agent with the account auth header factory, the app
		// trust store and the server's credentials.
		CardDavClient client = new CardDavClient(server.getUserUrl());
		client.setUserAgent(context.getString(CardDavPreferences.carddav_user_agent), new AccountAuthHeaderFactory(context));
		client.setKeyStore(new TrustStoreLoader(context).keyStore);
		client.setCredentials(new Credentials(server.user, server.password), false);
		// The search starts at the path of the user URL. Each key is stored as a book's source and
		// each value as its name, so "contacts" comes back as the user URL plus "contacts/" mapped
		// to "Contacts".
		Map<String, String> books = client.findAddressbooks(URI.create(server.getUserUrl()).getRawPath());
		// what the sync does with them: books it does not know yet are inserted
		ContactsManager manager = new ContactsManager(context, account);
		AddressBookCursor known = manager.queryGroups();
		// The new account has no known books, so every found book counts as new and is inserted.
		assertFalse(known.hasNext());
		for (Map.Entry<String, String> book : books.entrySet())
		{
			manager.insertGroup(book.getKey(), book.getValue(), false, true);
		}
		ShadowLooper.idleMainLooper();
		// A sync-adapter URI scoped to the account; the provider refuses inserts without an
		// account.
		Uri uri = CardDavAddressbookProviderTest.accountUri(authority, account);

		Map<String, String> rows = new HashMap<String, String>();
		Cursor cursor = context.getContentResolver().query(uri, new String[] { "source", "name" }, null, null, null);
		while (cursor.moveToNext())
		{
			rows.put(cursor.getString(0), cursor.getString(1));
		}
		cursor.close();
		Map<String, String> expected = new HashMap<String, String>();
		expected.put(server.getUserUrl() + "contacts/", "Contacts");
		expected.put(server.getUserUrl() + "work/", "Work");
		// Comparing maps ignores row order; two books must give exactly these two entries.
		assertEquals(expected, rows);
	}
}
