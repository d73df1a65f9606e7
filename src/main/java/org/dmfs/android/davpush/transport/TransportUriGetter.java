/*
 * Keys each PushTransport by getUri(), which is defaultUri when no transport-uri was parsed.
 */
package org.dmfs.android.davpush.transport;

import org.dmfs.xml.types.KeyGetter;

final class TransportUriGetter implements KeyGetter
{

	@Override
	public Object getKey(Object element)
	{
		return ((PushTransport) element).getUri();
	}
}
