/*
 * Holds the QName keys and Property definitions for the persisted subscription tree. Subscriptions
 * hold accounts; each account holds authorities, params and a subscribed-transport-uri; and each
 * authority holds topics.
 */
package org.dmfs.android.davpush.store;

import org.dmfs.xml.ParserContext;
import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.types.MapValueType;
import org.dmfs.xml.types.UriValueType;


/**
 * This class contains all keys for the data structure used to persist subscription information.
 * 
 */
public final class SubscriptionSchema
{

	public final static ParserContext gatewayHandlerType = GatewayHandlerType.instance;


	/**
	 * Plain child-element keys. The handlers compare incoming keys with these by reference, and
	 * name is shared by account, authority and topic.
	 */
	final static QName nameKey = QName.get("name");
	final static QName typeKey = QName.get("type");
	final static QName clientIdKey = QName.get("client-id");
	final static QName ttlKey = QName.get("ttl");
	final static QName lastSubscribedKey = QName.get("last-subscribed");
	final static QName clientTokenKey = QName.get("client-token");

	final static Property subscribedTransportUriKey = Property.create(QName.get("subscribed-transport-uri"), UriValueType.INSTANCE);
	final static Property paramsProperty = Property.create(QName.get("params"), new MapValueType());


	/**
	 * These share the gatewayHandlerType context, and each binds an element to the handler that
	 * builds its object.
	 */
	final static Property topicProperty = Property.create(QName.get("topic"), new SubscriptionHandler(), gatewayHandlerType);
	final static Property authorityProperty = Property.create(QName.get("authority"), new AuthorityHandler(), gatewayHandlerType);
	final static Property accountProperty = Property.create(QName.get("account"), new AccountHandler(), gatewayHandlerType);

	public final static Property subscriptionsProperty = Property.create(QName.get("subscriptions"), new AccountMapHandler(), gatewayHandlerType);
}
