/*
 * Checks under Robolectric that a boot-completed broadcast schedules a repeating alarm only for an
 * account whose PERIODICSYNC user data is "true", and that firing that alarm requests a contacts
 * sync only for accounts set to sync automatically. Each test registers accounts through the
 * account helper, sends a broadcast, then idles the main looper so the receivers run before the
 * assertions read the shadow alarm manager or the shadow content resolver.
 */
package org.dmfs.carddav.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.dmfs.carddav.authenticator.Authenticator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowContentResolver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;


@RunWith(RobolectricTestRunner.class)
public class AutoSyncReceiversTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final AccountManager accountManager = AccountManager.get(context);
	private final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);


	/**
	 * Registers an account of the app's account type with the shadow account manager, sets
	 * PERIODICSYNC to the given string and fixes SYNCINTERVAL at 3600, the value the interval
	 * assertion checks.
	 */
	private Account account(String name, String periodicSync)
	{
		Account account = new Account(name, Authenticator.getAccountType(context));
		shadowOf(accountManager).addAccount(account);
		accountManager.setUserData(account, "PERIODICSYNC", periodicSync);
		accountManager.setUserData(account, "SYNCINTERVAL", "3600");
		return account;
	}


	@Test
	public void bootSetsTheAlarmOfAnAutoSyncAccount()
	{
		// With periodic sync "false", the boot broadcast must leave no alarm at all.
		account("manual@example.org", "false");
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcasts are delivered through the main looper, so without this idle the receiver
		// would not have run when the assertion reads the alarms.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());

		// A second boot with an auto-sync account added must yield exactly one alarm, so the
		// manual account still contributes none.
		account("auto@example.org", "true");
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
		assertEquals(1, alarms.size());
		// SYNCINTERVAL is in seconds, as the settings hand it to the periodic sync
		assertEquals(3600 * 1000L, alarms.get(0).getIntervalMs());
		// The alarm's PendingIntent must target AutoSyncBroadcastReceiver, which is what the
		// second test fires.
		assertEquals(AutoSyncBroadcastReceiver.class.getName(), shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
	}


	@Test
	public void theAlarmRequestsASyncOfAccountsWithAutoSync() throws Exception
	{
		// Both accounts have periodic sync on, so the boot sets the alarm; only the first is
		// switched to automatic sync for the contacts authority, and that is the one difference
		// the test turns on.
		Account auto = account("auto@example.org", "true");
		Account manual = account("manual@example.org", "true");
		ContentResolver.setSyncAutomatically(auto, ContactsContract.AUTHORITY, true);
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		// Firing the first scheduled alarm sends its PendingIntent, and the idle then delivers it
		// to the receiver.
		shadowOf(alarmManager).getScheduledAlarms().get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(auto, ContactsContract.AUTHORITY);
		assertEquals(1, status.syncRequests);
		assertTrue(status.syncExtras.getBoolean("REQUESTAUTOSYNC"));
		// The third argument makes the shadow create an empty status when none exists, so an
		// account that was never asked to sync reads as zero requests rather than null.
		assertEquals(0, ShadowContentResolver.getStatus(manual, ContactsContract.AUTHORITY, true).syncRequests);
	}
}
