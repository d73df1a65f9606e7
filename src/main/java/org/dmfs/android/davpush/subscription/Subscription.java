package org.dmfs.android.davpush.subscription;

import java.util.Set;
import org.dmfs.xml.types.ValueFactory;

/**
 * A push subscription, consisting of the selected transport, the topics to subscribe to and an expiry time.
 */
public final class Subscription
{

	/**
	 * The topics set may be null; the serializer then writes no topic elements for it.
	 */
	public Subscription(PushTransport transport, Set subscriptions, long expires)
	{
		this.transport = transport;
		this.topics = subscriptions;
		this.expires = expires;
	}


	/**
	 * The transport.
	 */
	PushTransport transport;

	/**
	 * The set of names for topics.
	 */
	Set topics;

	/**
	 * The expiry time.
	 */
	long expires;

	/**
	 * The serializer.
	 */
	final static ValueFactory serializer = new SubscriptionSerializer();
}
