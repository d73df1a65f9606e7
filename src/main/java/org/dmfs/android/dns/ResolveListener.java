package org.dmfs.android.dns;

import java.net.InetAddress;

/**
 * Interface to receive resolved hostnames.
 * 
 */
public interface ResolveListener
{

	/**
	 * Called when a hostname has been resolved to an IP address.
	 * 
	 * @param hostname
	 *            the hostname.
	 * @param address
	 *            the resolved address, or <code>null</code> if the host name couldn't be resolved.
	 */
	void onResolved(String hostname, InetAddress address);
}
