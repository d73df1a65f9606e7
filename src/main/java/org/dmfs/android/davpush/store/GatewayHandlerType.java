package org.dmfs.android.davpush.store;

import org.dmfs.xml.ParserContext;

/**
 * Singleton type tag for the store's properties. Obtain it through instance.
 */
public final class GatewayHandlerType extends ParserContext
{

	public final static GatewayHandlerType instance = new GatewayHandlerType();


	private GatewayHandlerType()
	{
		// private constructor. Get instance and use
	}
}
