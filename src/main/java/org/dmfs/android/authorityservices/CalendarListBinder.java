/*
 * Queries the Android calendar provider for the calendars of one account and hands the resulting
 * cursor to a caller's callback, wrapped in CalendarListData with the authority
 * "com.android.calendar". The callback is held weakly, so a result arriving after it has been
 * collected is closed instead of delivered.
 */
package org.dmfs.android.authorityservices;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.provider.CalendarContract;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class CalendarListBinder extends Binder implements android.support.v4.content.s, CalendarListLoader
{

	private WeakReference listenerRef;
	private android.support.v4.content.h loader;
	private Context context;

	public CalendarListBinder(Context context)
	{
		this.context = context;
	}

	@Override
	public final long getLastSyncTime(Account account)
	{
		// Always reports 0; no sync time is looked up.
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see org.dmfs.android.authorityservices.CalendarListLoader#loadCalendars(android.content.Context, android.accounts.Account,
	 * org.dmfs.android.authorityservices.CalendarListCallback)
	 */
	@Override
	public final void loadCalendars(Context context, Account account,
			CalendarListCallback callBack)
	{

		// The context passed here replaces the one from the constructor and is also used to build
		// CalendarListData.
		this.context = context;
		listenerRef = new WeakReference(callBack);
		// Rows are restricted to those whose account_name and account_type equal the given
		// account's.
		loader = new android.support.v4.content.h(
				this.context,
				CalendarContract.Calendars.CONTENT_URI,
				null,
				"account_name = ? and account_type = ?",
				new String[] { account.name, account.type });

		loader.a(1, this);
		loader.j();
	}

	@Override
	public final void a(android.support.v4.content.p loader, Object result)
	{
		// Receives the result as a cursor; a live callback is handed it, otherwise the cursor is
		// closed here.
		Cursor cursor = (Cursor) result;

		CalendarListCallback callback = (CalendarListCallback) listenerRef.get();
		if (callback != null)
		{
			callback.onCalendarListLoaded(
					"com.android.calendar", new CalendarListData(context,
							cursor));
		}
		else if (cursor != null)
		{
			cursor.close();
		}
	}

}
