package org.dmfs.android.dns;

import java.net.InetAddress;

/**
 * Tuple of a host and an internet address.
 * 
 */
final class ResolveResult
{
	/**
	 * address is null when the host could not be resolved.
	 */
	public ResolveResult(HostResolveTask hostResolveTask, String hostname, InetAddress address)
	{
		this.task = hostResolveTask;
		this.hostname = hostname;
		this.address = address;
	}


	final HostResolveTask task;

	public final String hostname;
	public final InetAddress address;
}
