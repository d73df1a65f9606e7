package org.dmfs.android.authorityservices;

/**
 * Shows a changed sync status in the list of an {@link AccountSyncFragment}.
 */
final class StatusChangeRunnable implements Runnable
{
	private final AccountSyncFragment mFragment;


	StatusChangeRunnable(AccountSyncFragment fragment)
	{
		mFragment = fragment;
	}


	@Override
	public void run()
	{
		mFragment.adapter.notifyDataSetChanged();
	}
}
