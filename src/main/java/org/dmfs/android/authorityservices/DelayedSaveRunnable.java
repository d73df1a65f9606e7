package org.dmfs.android.authorityservices;

import android.view.View;


/**
 * Runs a while after the last change of the switches of a {@link DavEntityFragment}: the visible switch is shown only while sync is on.
 */
final class DelayedSaveRunnable implements Runnable
{
	private final DavEntityFragment mFragment;


	DelayedSaveRunnable(DavEntityFragment fragment)
	{
		mFragment = fragment;
	}


	@Override
	public void run()
	{
		mFragment.visibleSwitch.setVisibility(mFragment.syncSwitch.isChecked() ? View.VISIBLE : View.GONE);
	}
}
