/*
 * On each alarm broadcast, asks the framework to sync contacts for every account of this app's
 * type whose automatic sync for the contacts authority is switched on.
 */
package org.dmfs.carddav.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import org.dmfs.carddav.authenticator.Authenticator;
import org.dmfs.logging.Logger;

public class AutoSyncBroadcastReceiver extends BroadcastReceiver
{
	private final static String TAG = "org.dmfs.carddav.syncadapter.AutoSyncBroadcastReceiver"; //$NON-NLS-1$


	@Override
	public void onReceive(Context context, Intent intent)
	{
		Logger.v(TAG, "received AutoSyncBroadCast");
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(Authenticator.getAccountType(context));
		Bundle extras = new Bundle();
		// The same Bundle, carrying REQUESTAUTOSYNC=true, goes with every request. Accounts with
		// auto sync off get no request at all.
		extras.putBoolean("REQUESTAUTOSYNC", true);
		for (Account account : accounts)
		{
			if (ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY))
			{
				// auto sync enabled
				Logger.v(TAG, "auto-syncing " + account.name);
				ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
			}
		}
	}
}
