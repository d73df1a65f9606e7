package org.dmfs.android.autodiscovery;

import java.util.concurrent.TimeoutException;

import org.dmfs.android.asd.handler.DiscoveryCallback;


/**
 * What the setup screens ask the {@link DiscoveryService}.
 */
public interface DiscoveryInterface
{
	/**
	 * Runs the discovery handlers with the credentials of <code>future</code>.
	 */
	void discover(CredentialsFuture future, DiscoveryCallback callback) throws InterruptedException, TimeoutException;


	/**
	 * Returns the server a handler knows for the given e-mail address, or <code>null</code>.
	 */
	String findServer(String email);


	/**
	 * Returns the domain of an e-mail address, or <code>null</code>.
	 */
	String extractDomain(String emailAddress);
}
