/*
 * Defines the handlers property: a map of handler elements. Each element is built reflectively
 * into a GatewayHandler from its attributes and keyed by that handler's uri through
 * HandlerUriGetter.
 */
package org.dmfs.android.davpush.store;

import org.dmfs.android.xml.builder.ReflectionObjectBuilder;
import org.dmfs.xml.ParserContext;
import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.types.KeyedMapValueType;


public final class GatewayHandlerProperties
{
	/**
	 * The same ParserContext instance that SubscriptionSchema uses.
	 */
	public final static ParserContext gatewayHandlerType = GatewayHandlerType.instance;
	private final static Property handlerProperty = Property.create(QName.get("handler"), new ReflectionObjectBuilder(GatewayHandler.class), gatewayHandlerType);
	public final static Property handlersProperty = Property.create(QName.get("handlers"), new KeyedMapValueType(new HandlerUriGetter(), handlerProperty), gatewayHandlerType);
}
