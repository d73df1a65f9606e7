package org.dmfs.android.davpush.store;

/**
 * The data associated with a subscription.
 * 
 */
public final class Subscription
{

	public String name;

	public long lastSubscribed;

	/**
	 * The value is in seconds as written, stored as decimal text by SubscriptionHandler.
	 */
	public int ttl;

	public boolean enabled = false;

	/**
	 * String that can be used to associate some data with the subscription.
	 */
	public String clientToken;

}
