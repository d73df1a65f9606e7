package org.dmfs.syncadapter;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.ContactsContract;

/**
 * Schedules the periodic contacts sync of an account.
 */
public final class PeriodicSync
{

	/**
	 * Let Android sync the contacts of the given account periodically, replacing an earlier schedule with the same extras.
	 * 
	 * @param account
	 *            The account to sync.
	 * @param interval
	 *            The interval in seconds.
	 * @param extras
	 *            The extras of the sync requests.
	 */
	public static void schedule(Account account, long interval, Bundle extras)
	{
		ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, extras, interval);
	}
}
