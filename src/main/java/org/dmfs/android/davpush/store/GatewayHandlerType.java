package org.dmfs.android.davpush.store;

/**
 * Singleton type tag for the store's properties. Obtain it through instance.
 */
public final class GatewayHandlerType extends org.dmfs.k.d
{

	public final static GatewayHandlerType instance = new GatewayHandlerType();


	private GatewayHandlerType()
	{
		// private constructor. Get instance and use
	}
}
