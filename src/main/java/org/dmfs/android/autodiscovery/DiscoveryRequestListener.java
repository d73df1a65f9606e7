package org.dmfs.android.autodiscovery;

/**
 * Starts a discovery with the credentials the {@link AccountFragment} got.
 */
public interface DiscoveryRequestListener
{
	void startDiscovery(CredentialsFuture future);
}
