/*
 * Copies the discovery interface out of the local DiscoveryBinder into the fragment when the
 * service connects, and clears it when the service disconnects.
 */
package org.dmfs.android.autodiscovery;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;


/**
 * Hands the bound {@link DiscoveryService} to a {@link LoginFragment}.
 */
final class LoginServiceConnection implements ServiceConnection
{
	private final LoginFragment mFragment;


	LoginServiceConnection(LoginFragment fragment)
	{
		mFragment = fragment;
	}


	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		// The cast works only for a binder from this process, as it must be a DiscoveryBinder.
		mFragment.discovery = ((DiscoveryBinder) service).discovery;
		mFragment.bound = true;
	}


	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		mFragment.bound = false;
		mFragment.discovery = null;
	}
}
