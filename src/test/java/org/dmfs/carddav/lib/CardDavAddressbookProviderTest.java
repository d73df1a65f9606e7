package org.dmfs.carddav.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.dmfs.android.provider.addressbooks.AddressbookContract;
import org.dmfs.android.provider.addressbooks.AddressbookProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;


/**
 * The address-book table through a ContentResolver, as the sync's discovery and the settings use it.
 */
@RunWith(RobolectricTestRunner.class)
public class CardDavAddressbookProviderTest
{
	public static Uri accountUri(String authority, Account account)
	{
		return AddressbookContract.getContentUri(authority).buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
			.appendQueryParameter("account_name", account.name).appendQueryParameter("account_type", account.type).build();
	}


	/**
	 * Inserts an address book the way ContactsManager.insertGroup does.
	 */
	public static Uri insertAddressbook(ContentResolver resolver, Uri uri, String source, String name)
	{
		ContentValues values = new ContentValues(5);
		values.put("source", source);
		values.put("name", name);
		values.put("synced", 1);
		values.put("visible", 1);
		values.put("is_primary", 0);
		return resolver.insert(uri, values);
	}


	public static int count(ContentResolver resolver, Uri uri)
	{
		Cursor cursor = resolver.query(uri, null, null, null, null);
		try
		{
			return cursor.getCount();
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Runs what the provider has posted to its background thread (it saves its table there).
	 */
	public static void idleProviderThread()
	{
		for (Looper looper : ShadowLooper.getAllLoopers())
		{
			if (looper.getThread().getName().equals("addressbook-provider-background-thread"))
			{
				Shadows.shadowOf(looper).idle();
			}
		}
	}


	/**
	 * Android calls account listeners on their Handler, Robolectric's AccountManager calls them at once, inside the provider's insert. This hands
	 * the provider's account updates to the main looper, as its Handler would.
	 */
	public static void dispatchAccountUpdatesLater(Context context, String authority)
	{
		ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(authority);
		final AddressbookProvider provider = (AddressbookProvider) client.getLocalContentProvider();
		client.close();
		final Handler handler = new Handler(Looper.getMainLooper());
		AccountManager accountManager = AccountManager.get(context);
		accountManager.removeOnAccountsUpdatedListener(provider);
		accountManager.addOnAccountsUpdatedListener(accounts -> handler.post(() -> provider.onAccountsUpdated(accounts)), handler, false);
	}


	/**
	 * Adds the CardDAV account "user", with account updates dispatched later, as on a device.
	 */
	private static Account addMasterAccount(Context context, String authority)
	{
		dispatchAccountUpdatesLater(context, authority);
		Account master = new Account("user", "org.dmfs.carddav.account");
		AccountManager.get(context).addAccountExplicitly(master, "secret", null);
		ShadowLooper.idleMainLooper();
		return master;
	}


	@Test
	public void rowsBelongToTheirAccountAndGoWithIt()
	{
		Context context = RuntimeEnvironment.getApplication();
		String authority = context.getString(CardDavPreferences.addressbooksAuthority);
		ContentResolver resolver = context.getContentResolver();
		AccountManager accountManager = AccountManager.get(context);
		Account master = addMasterAccount(context, authority);

		Uri row = insertAddressbook(resolver, accountUri(authority, master), "/user/work/", "Work");

		Cursor cursor = resolver.query(accountUri(authority, master), null, null, null, null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("Work", cursor.getString(cursor.getColumnIndex("name")));
		assertEquals("/user/work/", cursor.getString(cursor.getColumnIndex("source")));
		assertEquals(1, cursor.getInt(cursor.getColumnIndex("synced")));
		// a synced secondary book has its own local account
		Account local = new Account("Work (user)", "org.dmfs.carddav.addressbook");
		assertEquals(local.name, cursor.getString(cursor.getColumnIndex("_account_name")));
		cursor.close();
		ShadowLooper.idleMainLooper();
		assertTrue(Arrays.asList(accountManager.getAccountsByType(local.type)).contains(local));

		// an unknown account sees no rows, not by table and not by row
		Account unknown = new Account("nobody", "org.dmfs.carddav.account");
		assertEquals(0, count(resolver, accountUri(authority, unknown)));
		Uri unknownRow = accountUri(authority, unknown).buildUpon().appendPath(row.getLastPathSegment()).build();
		assertEquals(0, count(resolver, unknownRow));
		assertEquals(0, resolver.delete(unknownRow, null, null));

		// the table is kept in its file: a new provider (the app started again) has the book
		idleProviderThread();
		Cursor reloaded = Robolectric.buildContentProvider(CardDavAddressbookProvider.class).create().get().query(row, new String[] { "name" }, null,
			null, null);
		assertTrue(reloaded.moveToFirst());
		assertEquals("Work", reloaded.getString(0));
		reloaded.close();

		// when the account goes, its address books and their local accounts go
		accountManager.removeAccountExplicitly(master);
		ShadowLooper.idleMainLooper();
		assertEquals(0, count(resolver, AddressbookContract.getContentUri(authority)));
		assertEquals(0, accountManager.getAccountsByType(local.type).length);
	}


	@Test
	public void aNewVisibleBookShowsItsContacts()
	{
		Context context = RuntimeEnvironment.getApplication();
		String authority = context.getString(CardDavPreferences.addressbooksAuthority);
		ContentResolver resolver = context.getContentResolver();
		Account master = addMasterAccount(context, authority);

		insertAddressbook(resolver, accountUri(authority, master), "/user/work/", "Work");

		// the contacts provider is told to show the ungrouped contacts of the book's local account
		Integer shown = null;
		for (ShadowContentResolver.InsertStatement insert : Shadows.shadowOf(resolver).getInsertStatements())
		{
			if (ContactsContract.Settings.CONTENT_URI.equals(insert.getUri())
				&& "Work (user)".equals(insert.getContentValues().getAsString("account_name")))
			{
				shown = insert.getContentValues().getAsInteger("ungrouped_visible");
			}
		}
		assertEquals(Integer.valueOf(1), shown);
	}


	@Test
	public void insertWithoutAccountIsRefused()
	{
		String authority = RuntimeEnvironment.getApplication().getString(CardDavPreferences.addressbooksAuthority);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		try
		{
			insertAddressbook(resolver, AddressbookContract.getContentUri(authority), "/user/work/", "Work");
			fail("insert without account");
		}
		catch (IllegalArgumentException e)
		{
			assertEquals("Account must be given in uri", e.getMessage());
		}
		assertEquals(0, count(resolver, AddressbookContract.getContentUri(authority)));
	}
}
