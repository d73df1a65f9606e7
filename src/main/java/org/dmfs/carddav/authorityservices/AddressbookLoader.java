package org.dmfs.carddav.authorityservices;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Binder;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.Loader.OnLoadCompleteListener;

import java.lang.ref.WeakReference;

import org.dmfs.android.authorityservices.CalendarListCallback;
import org.dmfs.android.authorityservices.CalendarListLoader;
import org.dmfs.android.provider.addressbooks.AddressbookContract;

/**
 * Loader that loads local address books that belong to a given account.
 * 
 */
@TargetApi(14)
public final class AddressbookLoader extends Binder implements OnLoadCompleteListener, CalendarListLoader
{
	/**
	 * The local authority of the address book provider.
	 */
	private final String authority;

	/**
	 * The current {@link Context}.
	 */
	private Context context;

	/**
	 * The account that was passed to {@link #startSync(Context, Account, CalendarListCallback)}.
	 */
	private Account account;

	/**
	 * The callback that was passed to {@link #startSync(Context, Account, CalendarListCallback)}.
	 */
	private WeakReference callback;

	/**
	 * The loader of the address books.
	 */
	private CursorLoader loader;

	/**
	 * Create a new {@link AddressbookLoader}.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param authority
	 *            The local authority of the address book provider to load the address books from.
	 */
	public AddressbookLoader(Context context, String authority)
	{
		// Replaced by the context passed to startSync, which is what the adapter later receives.
		this.context = context;
		this.authority = authority;
	}

	@Override
	public final long getLastSyncTime(Account account)
	{
		AccountManager accountManager = AccountManager.get(context);
		// Stays 0 when no sync time is stored: Long.parseLong(null) also throws
		// NumberFormatException, so "never synced" and "unreadable" both give 0.
		long result = 0;
		try
		{
			result = Long.parseLong(accountManager.getUserData(account, "last_successfull_sync"));
		}
		catch (NumberFormatException e)
		{
			// just return 0
		}

		return result;
	}

	@Override
	public final void startSync(Context context, Account account, CalendarListCallback callback)
	{
		this.context = context;
		this.account = account;
		// Held weakly so a pending load does not keep the caller alive. If it has been collected
		// by the time the cursor arrives, the result is dropped.
		this.callback = new WeakReference(callback);
		// The account is given twice, as URI query parameters and as the selection, so only this
		// account's address books are returned.
		loader = new CursorLoader(this.context,
				AddressbookContract.getContentUri(authority).buildUpon().appendQueryParameter("account_name", account.name)
						.appendQueryParameter("account_type", account.type).build(), null, "account_name = ? and account_type = ?", new String[] { account.name,
						account.type }, null);
		loader.registerListener(1, this);

		// start loading
		loader.startLoading();
	}

	@Override
	public final void onLoadComplete(Loader source, Object data)
	{
		// If the callback is still reachable, the cursor goes to a new adapter that also knows the
		// authority and account. Otherwise it is not handed on.
		Cursor cursor = (Cursor) data;
		CalendarListCallback callback = (CalendarListCallback) this.callback.get();
		if (callback != null)
		{
			// call back with the provider's authority and an AddressbookCursorAdapter for the created Cursor.
			callback.onListLoaded(authority, new AddressbookCursorAdapter(context, cursor, authority, account));
		}
		else if (cursor != null)
		{
			cursor.close();
		}
	}
}
