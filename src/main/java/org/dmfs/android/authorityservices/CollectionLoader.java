package org.dmfs.android.authorityservices;

import android.accounts.Account;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;


/**
 * Loads the collection list of one authority of an account: it binds the service that answers <code>org.dmfs.action.SETTINGS_MANAGER</code> for
 * the authority and lets its {@link CalendarListLoader} load the list for the callback.
 */
final class CollectionLoader implements ServiceConnection
{
	private final Activity mActivity;
	private final Account mAccount;
	private final String mAuthority;
	private final CalendarListCallback mCallback;
	private boolean mBound;


	CollectionLoader(AccountSyncFragment fragment, Activity activity, Account account, String authority, CalendarListCallback callback)
	{
		mActivity = activity;
		mAccount = account;
		mAuthority = authority;
		mCallback = callback;
	}


	public void start()
	{
		Intent intent = AuthorityService.getServiceIntent(mActivity, "org.dmfs.action.SETTINGS_MANAGER",
			new Uri.Builder().scheme("content").authority(mAuthority).build());
		if (intent != null)
		{
			mBound = mActivity.bindService(intent, this, Context.BIND_AUTO_CREATE);
		}
	}


	public void stop()
	{
		if (mBound)
		{
			mActivity.unbindService(this);
			mBound = false;
		}
	}


	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		if (service instanceof CalendarListLoader)
		{
			((CalendarListLoader) service).startSync(mActivity, mAccount, mCallback);
		}
	}


	@Override
	public void onServiceDisconnected(ComponentName name)
	{
	}
}
