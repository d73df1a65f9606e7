package org.dmfs.android.nextsteps;

import org.dmfs.carddav.lib.R;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;


/**
 * The next step that opens the system's sync settings of the account, where the user picks what to sync.
 * 
 */
public class SyncSettingsStep implements NextStep
{
	private final Context mContext;
	private final Account mAccount;


	public SyncSettingsStep(Context context, Account account)
	{
		mContext = context;
		mAccount = account;
	}


	@Override
	public CharSequence getTitle()
	{
		return mContext.getString(R.string.next_step_sync_settings);
	}


	@Override
	public Intent getIntent()
	{
		return new Intent("android.settings.ACCOUNT_SYNC_SETTINGS").putExtra("account", mAccount);
	}
}
