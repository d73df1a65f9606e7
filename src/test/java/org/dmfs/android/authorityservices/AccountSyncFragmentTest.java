/*
 * Drives the sync screen of one account against the address-book provider and
 * AddressbookSettingsService under Robolectric. The test adds an account with two address books,
 * registers the sync adapters and turns on sync for the authority, then binds the settings service
 * for the authority's content URI before AccountSyncFragment is shown in a FragmentActivity. It
 * checks that showing the fragment requests a sync, waits until the list holds three rows,
 * unchecks the "Work" row by a click and, once the activity stops, reads that book's synced and
 * visible columns back from the provider. The binding is registered before the fragment is added,
 * so a bind made while the fragment starts can be answered.
 */
package org.dmfs.android.authorityservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.dmfs.carddav.authorityservices.AddressbookSettingsService;
import org.dmfs.carddav.lib.CardDavAddressbookProviderTest;
import org.dmfs.carddav.lib.CardDavPreferences;
import org.dmfs.run.SyncStart;
import org.dmfs.stubs.SyncStatusListenersShadow;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


/**
 * The address books of an account in its sync screen: listed, switched by a click, saved when the screen stops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStatusListenersShadow.class)
public class AccountSyncFragmentTest
{
	/**
	 * Set inside the test from the service controller; its onBind result is the binder that
	 * bindService hands out for the service's component.
	 */
	private AddressbookSettingsService mService;


	@Test
	public void listsTheBooksAndSavesAToggle() throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		String authority = context.getString(CardDavPreferences.addressbooksAuthority);
		CardDavAddressbookProviderTest.dispatchAccountUpdatesLater(context, authority);
		Account master = new Account("user", "org.dmfs.carddav.account");
		AccountManager.get(context).addAccountExplicitly(master, "secret", null);
		Uri uri = CardDavAddressbookProviderTest.accountUri(authority, master);
		// Only the second book's URI is kept, because it is the row that gets toggled and queried
		// at the end.
		CardDavAddressbookProviderTest.insertAddressbook(context.getContentResolver(), uri, "/user/family/", "Family");
		Uri work = CardDavAddressbookProviderTest.insertAddressbook(context.getContentResolver(), uri, "/user/work/", "Work");
		// Runs the main-looper tasks posted by the account and book inserts before the sync
		// settings are applied.
		ShadowLooper.idleMainLooper();

		// what Android knows of the app's sync adapters (as the manifest declares them) and the account's sync settings
		SyncStart.registerSyncAdapters(context);
		// Marks the account syncable and sets automatic sync for the authority, the sync settings
		// of the account that the screen sees.
		ContentResolver.setIsSyncable(master, authority, 1);
		ContentResolver.setSyncAutomatically(master, authority, true);
		// the system starts the list service for content://<authority> and binds it
		Intent serviceIntent = AuthorityService.getServiceIntent(context, "org.dmfs.action.SETTINGS_MANAGER",
			new Uri.Builder().scheme("content").authority(authority).build());
		mService = Robolectric.buildService(AddressbookSettingsService.class, serviceIntent).create().get();
		// From here on, a bindService for this component is answered with the service's own
		// binder.
		Shadows.shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, AddressbookSettingsService.class),
			mService.onBind(serviceIntent));

		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		// commitNow adds the fragment synchronously, so its view and its sync request exist for
		// the check right after.
		controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, AccountSyncFragment.newInstance(master)).commitNow();
		// the screen asks the sync to look for new address books
		assertTrue(ShadowContentResolver.getStatus(master, authority).syncRequests > 0);

		ListView list = (ListView) controller.get().findViewById(android.R.id.list);
		// Polls up to 3000 times with a 10 ms sleep, about 30 seconds, idling the main looper each
		// pass because the rows arrive asynchronously; the loop ends as soon as three rows are
		// present, and a timeout shows up as a failed count below.
		for (int i = 0; i < 3000 && list.getAdapter().getCount() < 3; ++i)
		{
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		ListAdapter adapter = list.getAdapter();
		// Three rows for two inserted books: one more row than the books, with Work expected at
		// position 2.
		assertEquals("the account's books are listed", 3, adapter.getCount());
		View item = adapter.getView(2, null, list);
		assertEquals("Work", ((TextView) item.findViewById(android.R.id.text1)).getText().toString());
		assertTrue(((CheckBox) item.findViewById(android.R.id.checkbox)).isChecked());

		// The click on position 2 switches the row off; the fresh view from getView shows it
		// unchecked, so the adapter's data changed and not only the old view.
		list.performItemClick(item, 2, adapter.getItemId(2));
		assertFalse(((CheckBox) adapter.getView(2, null, list).findViewById(android.R.id.checkbox)).isChecked());
		// Pausing and stopping the activity triggers the save; idling the looper runs what the
		// stop posted before the provider is queried.
		controller.pause().stop();
		ShadowLooper.idleMainLooper();

		Cursor cursor = context.getContentResolver().query(work, new String[] { "synced", "visible" }, null, null, null);
		assertTrue(cursor.moveToFirst());
		// Both columns read 0: unchecking the row turned off both sync and visibility of the book.
		assertEquals(0, cursor.getInt(0));
		assertEquals(0, cursor.getInt(1));
		cursor.close();
	}
}
