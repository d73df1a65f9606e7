package org.dmfs.android.autodiscovery;

import android.os.AsyncTask;


/**
 * Runs a discovery of the {@link SetupActivity}'s service in the background; the activity gets the result as the
 * {@link org.dmfs.android.asd.handler.DiscoveryCallback}.
 */
final class SetupDiscoveryTask extends AsyncTask<Void, Void, Void>
{
	private final SetupActivity mActivity;

	private final CredentialsFuture mFuture;


	SetupDiscoveryTask(SetupActivity activity, CredentialsFuture future)
	{
		mActivity = activity;
		mFuture = future;
	}


	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			mActivity.discoveryService.discover(mFuture, mActivity);
		}
		catch (Exception e)
		{
			mActivity.onDiscoveryFinished(mFuture);
		}
		return null;
	}
}
