package org.dmfs.android.asd.handler;

/**
 * One way of finding the server of an account.
 */
public interface DiscoveryHandler
{
	/**
	 * @return <code>true</code> if this handler found the account's service.
	 */
	boolean discover();


	/**
	 * @return the server this handler knows, or <code>null</code>.
	 */
	String getServer();
}
