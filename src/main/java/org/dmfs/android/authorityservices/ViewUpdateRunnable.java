package org.dmfs.android.authorityservices;

import android.view.View;


/**
 * Updates the view of an {@link AccountSyncFragment} once it is laid out after a start: its list shows the current state.
 */
final class ViewUpdateRunnable implements Runnable
{
	private final AccountSyncFragment mFragment;
	private final View mView;


	ViewUpdateRunnable(AccountSyncFragment fragment, View view)
	{
		mFragment = fragment;
		mView = view;
	}


	@Override
	public void run()
	{
		mFragment.adapter.notifyDataSetChanged();
		mView.invalidate();
	}
}
