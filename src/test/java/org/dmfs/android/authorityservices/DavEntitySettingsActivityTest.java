/*
 * Follows one address book from its list row into DavEntitySettingsActivity. The settings button
 * of the row from AddressbookLoader sends an EDIT intent, which is resolved to the activity
 * through the MIME type the provider reports for the book's URI; AddressbookSettingsService is
 * then created and bound for that URI. The screen is checked for the book's title, the default
 * toolbar colour and the switch states, then the visible switch is turned off and a colour is
 * returned as a picker result. After the activity stops, the book's name, visible and synced
 * columns are read back from the provider. Polling loops idle the main looper because the adapter
 * and switch states arrive asynchronously.
 */
package org.dmfs.android.authorityservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.dmfs.android.authorityservices.utils.ColorShades;
import org.dmfs.carddav.authorityservices.AddressbookLoader;
import org.dmfs.carddav.authorityservices.AddressbookSettingsService;
import org.dmfs.carddav.lib.CardDavAddressbookProviderTest;
import org.dmfs.carddav.lib.CardDavPreferences;
import org.dmfs.carddav.lib.ResIdsView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;


/**
 * The settings screen of one address book, opened from the address-book list.
 */
@RunWith(RobolectricTestRunner.class)
public class DavEntitySettingsActivityTest
{
	/**
	 * Set inside the test from the service controller and kept for the test's length.
	 */
	private AddressbookSettingsService mService;


	@Test
	public void opensForABookAndSavesItsSwitches() throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		String authority = context.getString(CardDavPreferences.addressbooksAuthority);
		CardDavAddressbookProviderTest.dispatchAccountUpdatesLater(context, authority);
		Account master = new Account("user", "org.dmfs.carddav.account");
		AccountManager.get(context).addAccountExplicitly(master, "secret", null);
		// A single book is inserted, so position 0 of the loaded adapter is this book.
		Uri work = CardDavAddressbookProviderTest.insertAddressbook(context.getContentResolver(),
			CardDavAddressbookProviderTest.accountUri(authority, master), "/user/work/", "Work");
		ShadowLooper.idleMainLooper();

		// the settings button of the book in the list sends the EDIT intent, which resolves to the settings screen
		final CollectionListAdapter[] list = new CollectionListAdapter[1];
		// The callback gets the loaded authority and the adapter; only the adapter is kept.
		new AddressbookLoader(context, authority).startSync(context, master, (loadedAuthority, adapter) -> list[0] = adapter);
		// Waits up to 3000 passes of 10 ms, about 30 seconds, for the loader's callback, idling
		// the main looper each pass.
		for (int i = 0; i < 3000 && list[0] == null; ++i)
		{
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// A FrameLayout serves as the parent the row view is built for.
		View item = ((ListAdapter) list[0]).getView(0, null, new FrameLayout(context));
		item.findViewById(ResIdsView.settingsButton).performClick();
		// Robolectric records the started activity on the application instead of launching it, so
		// the intent can be inspected.
		Intent edit = Shadows.shadowOf(context).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		// Android resolves the type of the content URI through the provider
		edit.setDataAndType(edit.getData(), context.getContentResolver().getType(edit.getData()));
		ResolveInfo editor = context.getPackageManager().resolveActivity(edit, 0);
		assertEquals(DavEntitySettingsActivity.class.getName(), editor.activityInfo.name);

		// the service for the book's URI gives its settings binder; the host binds it
		Intent serviceIntent = AuthorityService.getServiceIntent(context, "org.dmfs.action.SETTINGS_MANAGER", edit.getData());
		// The service intent for the book's URI names AddressbookSettingsService as its explicit
		// component.
		assertEquals(AddressbookSettingsService.class.getName(), serviceIntent.getComponent().getClassName());
		// the system holds the running service
		mService = Robolectric.buildService(AddressbookSettingsService.class, serviceIntent).create().get();
		IBinder binder = mService.onBind(serviceIntent);
		Shadows.shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, AddressbookSettingsService.class), binder);

		// The EDIT intent is reused with an explicit component, so the activity starts with the
		// book's URI as its data.
		ActivityController<DavEntitySettingsActivity> controller = Robolectric.buildActivity(DavEntitySettingsActivity.class,
			edit.setComponent(new ComponentName(context, DavEntitySettingsActivity.class))).setup();
		Activity activity = controller.get();
		EditText title = (EditText) activity.findViewById(ViewIds.titleEdit);
		SwitchCompat sync = (SwitchCompat) activity.findViewById(ViewIds.syncSwitch);
		// Waits up to about 30 seconds for the sync switch to be shown, which the test takes as
		// the point where the book's settings are loaded.
		for (int i = 0; i < 3000 && sync.getVisibility() != View.VISIBLE; ++i)
		{
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}

		// the book's title and, as it has no colour, the default colour
		assertEquals("Work", title.getText().toString());
		// The title is shown but cannot be edited.
		assertFalse(title.isEnabled());
		assertEquals(activity.getResources().getColor(ResourceIds.toolbarColor),
			((ColorDrawable) ((Toolbar) activity.findViewById(ViewIds.toolbar)).getBackground()).getColor());
		assertTrue(sync.isChecked());

		// the visible switch is shown once sync is known to be on; switched off, it is saved when the screen stops
		SwitchCompat visible = (SwitchCompat) activity.findViewById(ViewIds.visibleSwitch);
		// Idles the main looper for 300 ms of scheduled time, so tasks posted with a delay, such
		// as the showing of the visible switch, run.
		ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, visible.getVisibility());
		assertTrue(visible.isChecked());
		// Turns visible off; the change is saved only when the screen stops.
		visible.performClick();

		// a colour picked in a colour picker comes back to the screen
		activity.findViewById(ViewIds.colorButton).performClick();
		// The colour button starts an activity for a result, recorded by the shadow so its intent
		// can be answered.
		ShadowActivity.IntentForResult picker = Shadows.shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("org.openintents.action.PICK_COLOR", picker.intent.getAction());
		// Delivers RESULT_OK with the colour extra to the activity; the toolbar then takes the
		// light shade that ColorShades derives from that colour.
		Shadows.shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("org.openintents.extra.COLOR", 0xff4caf50));
		assertEquals(new ColorShades(0xff4caf50).getLightColor(),
			((ColorDrawable) ((Toolbar) activity.findViewById(ViewIds.toolbar)).getBackground()).getColor());

		// Stopping the screen saves its changes; idling runs what the stop posted.
		controller.pause().stop();
		ShadowLooper.idleMainLooper();

		Cursor cursor = context.getContentResolver().query(work, new String[] { "name", "visible", "synced" }, null, null, null);
		assertTrue(cursor.moveToFirst());
		// The name is unchanged, visible is 0 from the switch click, and synced stays 1.
		assertEquals("Work", cursor.getString(0));
		assertEquals(0, cursor.getInt(1));
		assertEquals(1, cursor.getInt(2));
		cursor.close();
	}
}
