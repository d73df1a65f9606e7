package org.dmfs.android.davpush.store;

import org.dmfs.k.a.m;
import org.dmfs.k.a_2;
import org.dmfs.k.c_2;

/**
 * This class contains all keys for the data structure used to persist subscription information.
 * 
 */
public final class SubscriptionSchema
{

	/**
	 * The handlers compare these keys and properties by identity, so readers and writers must use
	 * these exact constants.
	 */
	public final static org.dmfs.k.d gatewayHandlerType = GatewayHandlerType.instance;


	final static c_2 nameKey = c_2.a("name");
	final static c_2 typeKey = c_2.a("type");
	final static c_2 clientIdKey = c_2.a("client-id");
	final static c_2 ttlKey = c_2.a("ttl");
	final static c_2 lastSubscribedKey = c_2.a("last-subscribed");
	final static c_2 clientTokenKey = c_2.a("client-token");

	final static a_2 subscribedTransportUriKey = a_2.a(c_2.a("subscribed-transport-uri"), m.a);
	final static a_2 paramsProperty = a_2.a(c_2.a("params"), new org.dmfs.k.a.b((byte) 0));


	/**
	 * Nesting: subscriptions holds accounts, an account holds authorities, params and
	 * subscribed-transport-uri, and an authority holds topics.
	 */
	final static a_2 topicProperty = a_2.a(c_2.a("topic"), new SubscriptionHandler(), gatewayHandlerType);
	final static a_2 authorityProperty = a_2.a(c_2.a("authority"), new AuthorityHandler(), gatewayHandlerType);
	final static a_2 accountProperty = a_2.a(c_2.a("account"), new AccountHandler(), gatewayHandlerType);

	/**
	 * The root property reads into a map from Account to AccountInfo.
	 */
	public final static a_2 subscriptionsProperty = a_2.a(c_2.a("subscriptions"), new AccountMapHandler(), gatewayHandlerType);
}
