package org.dmfs.android.autodiscovery;

import android.os.Binder;


/**
 * The local binder of the {@link DiscoveryService}: it is the service's {@link DiscoveryInterface}.
 */
final class DiscoveryBinder extends Binder
{
	final DiscoveryInterface discovery;


	DiscoveryBinder(DiscoveryInterface discovery)
	{
		this.discovery = discovery;
	}
}
