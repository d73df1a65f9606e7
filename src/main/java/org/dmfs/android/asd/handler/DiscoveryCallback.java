package org.dmfs.android.asd.handler;

import org.dmfs.android.autodiscovery.CredentialsFuture;


/**
 * Told when a discovery has finished.
 */
public interface DiscoveryCallback
{
	void onDiscoveryFinished(CredentialsFuture future);
}
