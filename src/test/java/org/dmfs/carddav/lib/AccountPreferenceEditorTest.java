/*
 * Tests the account settings activity under Robolectric. Each test registers the CardDAV account,
 * opens the editor with the account in the "account" extra, and either drives it through its list
 * and text dialogs or leaves it alone. It then runs the lifecycle down to destroy. The user data
 * and the contacts periodic sync are checked only after destroy, so the tests depend on the editor
 * writing its values when it closes.
 */
package org.dmfs.carddav.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.PeriodicSync;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.ContactsContract;


@RunWith(RobolectricTestRunner.class)
public class AccountPreferenceEditorTest
{
	/**
	 * These are the stored user-data keys, paired by index with the values array in
	 * openingAndClosingAConfiguredAccountChangesNothing, 17 entries each, so both arrays must keep
	 * the same length and order. They differ from the preference keys the screen uses, such as
	 * conflict_policy for CONFLICTPOLICY.
	 */
	private final static String[] KEYS = { "RO", "SRO", "PREEMPTIVEAUTH", "CONFLICTPOLICY", "group_type", "PERIODICSYNC", "sync_im", "sync_phonetic_names",
		"sync_relations", "DATASERVICES", "enable_push", "HONOURBACKGROUNDDATA", "SYNCINTERVAL", "paranoid_tls", "socket_timeout", "proxy_type",
		"http_proxy_host" };

	/**
	 * Taken from the application context, this is the manager the tests seed before opening and
	 * read back after the editor is destroyed.
	 */
	private final AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
	private final Account account = new Account("user@example.org", "org.dmfs.carddav.account");


	/**
	 * Adds the account to the shadow manager before the activity starts, so its user data can be
	 * read and written. setup() runs create, start, resume and visible, so the controller holds a
	 * shown editor.
	 */
	private ActivityController<AccountPreferenceEditor> open()
	{
		shadowOf(accountManager).addAccount(account);
		return Robolectric.buildActivity(AccountPreferenceEditor.class, new Intent().putExtra("account", account)).setup();
	}


	/**
	 * Clicks a list preference and picks the entry with the given value, as the user does.
	 */
	private static void pick(AccountPreferenceEditor editor, String key, String value)
	{
		ListPreference pref = (ListPreference) editor.findPreference(key);
		// performClick opens the list dialog, and the idle lets it show so getLatestDialog returns
		// it. clickOnItem takes the position of the entry with the given value, for example the
		// index of "3600" in syncinterval.
		pref.performClick(editor.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(pref.findIndexOfValue(value));
		// Runs what the item click posts, so the new value and summary are in place when pick
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}


	/**
	 * Works like pick for a text preference: it sets the dialog's EditText and presses the
	 * positive button, which commits the typed text, then idles so the change is applied.
	 */
	private static void type(AccountPreferenceEditor editor, String key, String text)
	{
		EditTextPreference pref = (EditTextPreference) editor.findPreference(key);
		pref.performClick(editor.getPreferenceScreen());
		pref.getEditText().setText(text);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}


	@Test
	public void changesLandInTheUserDataAndThePeriodicSync()
	{
		// setup() is already done, so the title reads "Settings for " plus the account name.
		ActivityController<AccountPreferenceEditor> controller = open();
		AccountPreferenceEditor editor = controller.get();
		assertEquals("Settings for user@example.org", editor.getTitle().toString());

		pick(editor, "conflict_policy", "server");
		pick(editor, "syncinterval", "3600");
		Preference conflictPolicy = editor.findPreference("conflict_policy");
		assertEquals("Server wins", conflictPolicy.getSummary());
		assertEquals("1 hour", editor.findPreference("syncinterval").getSummary());
		assertTrue(conflictPolicy.isEnabled());
		// Checking read_only disables conflict_policy, and it is stored as RO "true" on close.
		editor.findPreference("read_only").performClick(editor.getPreferenceScreen());
		assertFalse(conflictPolicy.isEnabled());

		controller.pause().stop().destroy();

		assertEquals("true", accountManager.getUserData(account, "RO"));
		assertEquals("server", accountManager.getUserData(account, "CONFLICTPOLICY"));
		assertEquals("3600", accountManager.getUserData(account, "SYNCINTERVAL"));
		// Picking 3600 for the interval leaves exactly one periodic contacts sync with a period of
		// 3600 seconds.
		List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY);
		assertEquals(1, syncs.size());
		assertEquals(3600, syncs.get(0).period);
	}


	@Test
	public void openingAndClosingANewAccountKeepsTheSyncsDefaults()
	{
		// The account has no user data at all. Closing untouched writes some defaults
		// (DATASERVICES, HONOURBACKGROUNDDATA, socket_timeout) but no group_type, no SYNCINTERVAL
		// and no periodic sync.
		open().pause().stop().destroy();

		for (String flag : new String[] { "RO", "SRO", "PREEMPTIVEAUTH", "PERIODICSYNC", "sync_im", "sync_phonetic_names", "sync_relations", "paranoid_tls",
			"enable_push" })
		{
			assertFalse(flag, Boolean.parseBoolean(accountManager.getUserData(account, flag)));
		}
		assertFalse("server".equals(accountManager.getUserData(account, "CONFLICTPOLICY")));
		// every network bit the sync tests is set, as with no value at all (-1)
		int networks = 0x1ff | 0x80000000;
		// The stored value must parse as a decimal int. The mask keeps just the nine low bits and
		// the sign bit, so -1, or any value with all ten set, passes.
		assertEquals(networks, Integer.parseInt(accountManager.getUserData(account, "DATASERVICES")) & networks);
		// Written but blank: an empty string, not a missing key.
		assertEquals("", accountManager.getUserData(account, "HONOURBACKGROUNDDATA"));
		// DavClient's own read timeout is 60 s
		assertEquals("60", accountManager.getUserData(account, "socket_timeout"));
		assertNull(accountManager.getUserData(account, "group_type"));
		assertNull(accountManager.getUserData(account, "SYNCINTERVAL"));
		assertTrue(ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY).isEmpty());
	}


	@Test
	public void openingAndClosingAConfiguredAccountChangesNothing()
	{
		// These are non-default values in KEYS order, for example CONFLICTPOLICY "server" and
		// SYNCINTERVAL "7200". Every one must survive an untouched open and close, and no periodic
		// sync is created even though a sync interval is set.
		String[] values = { "true", "true", "true", "server", "apple", "true", "true", "true", "true", "40", "true", "exceptwifi", "7200", "true", "30",
			"http", "proxy.example.org" };
		shadowOf(accountManager).addAccount(account);
		for (int i = 0; i < KEYS.length; ++i)
		{
			accountManager.setUserData(account, KEYS[i], values[i]);
		}

		open().pause().stop().destroy();

		for (int i = 0; i < KEYS.length; ++i)
		{
			assertEquals(KEYS[i], values[i], accountManager.getUserData(account, KEYS[i]));
		}
		assertTrue(ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY).isEmpty());
	}


	@Test
	public void anEmptyTimeoutShowsTheDefaultAndATypedOneIsStoredAsTyped()
	{
		shadowOf(accountManager).addAccount(account);
		// With an empty stored timeout, the text field shows 60.
		accountManager.setUserData(account, "socket_timeout", "");
		ActivityController<AccountPreferenceEditor> controller = open();
		AccountPreferenceEditor editor = controller.get();
		assertEquals("60", ((EditTextPreference) editor.findPreference("socket_timeout")).getText());

		// the sync ignores a value it can't parse and keeps the client's default
		type(editor, "socket_timeout", "abc");
		// Text that is not a number is kept as typed, both as the summary and in the stored user
		// data.
		assertEquals("abc", editor.findPreference("socket_timeout").getSummary());
		controller.pause().stop().destroy();
		assertEquals("abc", accountManager.getUserData(account, "socket_timeout"));
	}
}
