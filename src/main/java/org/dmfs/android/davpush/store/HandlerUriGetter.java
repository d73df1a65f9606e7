/*
 * Gives each GatewayHandler's uri as its map key, and null for a null element.
 */
package org.dmfs.android.davpush.store;

import org.dmfs.xml.types.KeyGetter;

final class HandlerUriGetter implements KeyGetter
{

	@Override
	public final Object getKey(Object element)
	{
		GatewayHandler handler = (GatewayHandler) element;

		return handler == null ? null : handler.uri;
	}

}
