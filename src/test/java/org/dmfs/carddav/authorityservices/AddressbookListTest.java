package org.dmfs.carddav.authorityservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.dmfs.android.authorityservices.CollectionListAdapter;
import org.dmfs.carddav.lib.CardDavAddressbookProviderTest;
import org.dmfs.carddav.lib.CardDavPreferences;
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
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;


/**
 * The address-book list of an account, as AddressbookLoader hands it to its callback.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressbookListTest
{
	/**
	 * Loads the list of the account; the CursorLoader queries on a background thread and delivers on the main looper.
	 */
	public static AddressbookCursorAdapter loadList(Context context, String authority, Account account) throws InterruptedException
	{
		final CollectionListAdapter[] result = new CollectionListAdapter[1];
		new AddressbookLoader(context, authority).startSync(context, account, (loadedAuthority, adapter) -> result[0] = adapter);
		for (int i = 0; i < 500 && result[0] == null; ++i)
		{
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		return (AddressbookCursorAdapter) result[0];
	}


	@Test
	public void listShowsTheBooksAndTogglingWritesBack() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		String authority = context.getString(CardDavPreferences.addressbooksAuthority);
		CardDavAddressbookProviderTest.dispatchAccountUpdatesLater(context, authority);
		Account master = new Account("user", "org.dmfs.carddav.account");
		AccountManager.get(context).addAccountExplicitly(master, "secret", null);
		Uri uri = CardDavAddressbookProviderTest.accountUri(authority, master);
		CardDavAddressbookProviderTest.insertAddressbook(context.getContentResolver(), uri, "/user/family/", "Family");
		Uri work = CardDavAddressbookProviderTest.insertAddressbook(context.getContentResolver(), uri, "/user/work/", "Work");
		ShadowLooper.idleMainLooper();

		AddressbookCursorAdapter adapter = loadList(context, authority, master);
		assertEquals(2, adapter.getCount());
		FrameLayout parent = new FrameLayout(context);
		View second = adapter.getView(1, null, parent);
		assertEquals("Work", ((TextView) second.findViewById(android.R.id.text1)).getText().toString());
		assertTrue(((CheckBox) second.findViewById(android.R.id.checkbox)).isChecked());

		// switched off in the list, then saved: the provider has the book neither synced nor visible
		assertFalse(adapter.toggle(1));
		assertFalse(((CheckBox) adapter.getView(1, second, parent).findViewById(android.R.id.checkbox)).isChecked());
		adapter.saveChanges();
		ShadowLooper.idleMainLooper();

		Cursor cursor = context.getContentResolver().query(CardDavAddressbookProviderTest.accountUri(authority, master).buildUpon()
			.appendPath(work.getLastPathSegment()).build(), new String[] { "name", "synced", "visible" }, null, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("Work", cursor.getString(0));
		assertEquals(0, cursor.getInt(1));
		assertEquals(0, cursor.getInt(2));
		cursor.close();
	}
}
