package org.dmfs.android.davpush.transport;

final class TransportUriGetter implements org.dmfs.k.a.g
{

	/**
	 * The element must be a PushTransport. A null element throws NullPointerException rather than
	 * returning null.
	 */
	@Override
	public Object a(Object element)
	{
		return ((PushTransport) element).getUri();
	}
}
