package org.dmfs.android.davpush.store;

final class HandlerUriGetter implements org.dmfs.k.a.g
{

	/**
	 * Returns null for a null element rather than throwing.
	 */
	@Override
	public final Object a(Object element)
	{
		GatewayHandler handler = (GatewayHandler) element;

		return handler == null ? null : handler.uri;
	}

}
