package org.dmfs.android.davpush.store;

import org.dmfs.android.f.b.bq;
import org.dmfs.k.a_2;
import org.dmfs.k.c_2;

public final class GatewayHandlerProperties
{
	public final static org.dmfs.k.d gatewayHandlerType = GatewayHandlerType.instance;
	/**
	 * Each handler element is mapped onto GatewayHandler through its annotated fields.
	 */
	private final static a_2 handlerProperty = a_2.a(c_2.a("handler"), new bq(GatewayHandler.class), gatewayHandlerType);
	/**
	 * HandlerUriGetter yields each handler's uri for the handlers list.
	 */
	public final static a_2 handlersProperty = a_2.a(c_2.a("handlers"), new org.dmfs.k.a.f(new HandlerUriGetter(), handlerProperty), gatewayHandlerType);
}
