package org.dmfs.android.authorityservices;

import android.accounts.Account;
import android.content.Context;


/**
 * Loads the list of collections (calendars, address books) of an account.
 */
public interface CalendarListLoader
{
	/**
	 * Returns the time of the last successful sync of the account in milliseconds, 0 if unknown.
	 */
	public long getLastSyncTime(Account account);


	/**
	 * Starts loading the collections of the account; the callback gets the list.
	 */
	public void startSync(Context context, Account account, CalendarListCallback callback);
}
