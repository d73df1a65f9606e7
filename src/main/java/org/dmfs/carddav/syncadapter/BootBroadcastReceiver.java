/*
 * When its broadcast arrives, reschedules the repeating alarm that fires
 * AutoSyncBroadcastReceiver, for each account whose PERIODICSYNC user data parses as true.
 * onReceive stores the context and alarm service in fields that scheduleSync relies on, so
 * scheduleSync only works after onReceive has set them.
 */
package org.dmfs.carddav.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.dmfs.carddav.authenticator.Authenticator;
import org.dmfs.logging.Logger;

public class BootBroadcastReceiver extends BroadcastReceiver
{
	private final static String TAG = "org.dmfs.carddav.syncadapter.BootBroadcastReceiver";
	private Context mContext;
	private AlarmManager mAlarmManager;


	@Override
	public void onReceive(Context context, Intent intent)
	{
		mContext = context;
		mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

		AccountManager accountManager = AccountManager.get(mContext);
		Account[] accounts = accountManager.getAccountsByType(Authenticator.getAccountType(context));

		for (Account account : accounts)
		{
			if (Boolean.parseBoolean(accountManager.getUserData(account, "PERIODICSYNC")))
			{
				Logger.v(TAG, "enable auto sync for " + account.name);
				try
				{
					// The interval in seconds becomes milliseconds for the alarm; for example,
					// 3600 gives 3,600,000.
					scheduleSync(account, Long.valueOf(accountManager.getUserData(account, "SYNCINTERVAL")) * 1000);
				}
				catch (NumberFormatException ignore)
				{
					// SYNCINTERVAL is in seconds, as the periodic sync takes it. A missing or
					// non-numeric SYNCINTERVAL falls back to one day;
					// Long.valueOf(null) also throws NumberFormatException.
					scheduleSync(account, android.app.AlarmManager.INTERVAL_DAY);
				}
			}
		}
	}


	private void scheduleSync(Account account, long period)
	{
		Intent autoSyncIntent = new Intent(mContext, AutoSyncBroadcastReceiver.class);
		// Every account yields an equal PendingIntent, so the cancel below removes the alarm set
		// for the previous account and only the last period stays; the receiver it fires walks all
		// accounts itself.
		PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, autoSyncIntent, 0);
		mAlarmManager.cancel(pending);
		// The first trigger is due at once and later ones come roughly every period;
		// ELAPSED_REALTIME_WAKEUP also wakes a sleeping device.
		mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), period,
			pending);
	}
}
