package org.dmfs.android.authorityservices;

/**
 * Refreshes the list of an {@link AccountSyncFragment} once a minute.
 */
final class RefreshRunnable implements Runnable
{
	private final AccountSyncFragment mFragment;


	RefreshRunnable(AccountSyncFragment fragment)
	{
		mFragment = fragment;
	}


	@Override
	public void run()
	{
		mFragment.adapter.notifyDataSetChanged();
		mFragment.listView.postDelayed(this, 60000L);
	}
}
