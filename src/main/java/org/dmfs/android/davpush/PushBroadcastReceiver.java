package org.dmfs.android.davpush;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;


/**
 * Hands the broadcasts that {@link PushService} handles on to it: a push message from Google Cloud Messaging, and a
 * change of the accounts, which the service takes as <code>org.dmfs.push.VERIFY_ACCOUNTS</code> to drop the
 * subscriptions of accounts that are gone.
 */
public class PushBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent serviceIntent = new Intent(intent).setClass(context, PushService.class);
		if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(intent.getAction()))
		{
			serviceIntent.setAction("org.dmfs.push.VERIFY_ACCOUNTS");
		}
		context.startService(serviceIntent);
	}
}
