/*
 * Puts the discovery object from the service's binder into the setup activity's discoveryService
 * field and sets its bound flag, so the activity reaches the service through those fields once the
 * connection is up.
 */
package org.dmfs.android.autodiscovery;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;


/**
 * Hands the bound {@link DiscoveryService} to the {@link SetupActivity}.
 */
final class SetupServiceConnection implements ServiceConnection
{
	private final SetupActivity mActivity;


	SetupServiceConnection(SetupActivity activity)
	{
		mActivity = activity;
	}


	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		// The cast only holds if the service returns a DiscoveryBinder from its bind call.
		mActivity.discoveryService = ((DiscoveryBinder) service).discovery;
		mActivity.bound = true;
	}


	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// Only the service reference is cleared here, and bound keeps its value.
		mActivity.discoveryService = null;
	}
}
