package org.dmfs.android.davpush.transport;

import java.net.URI;
import java.util.Map;

import org.dmfs.k.a.a_2;

/**
 * An {@link org.dmfs.k.a.c} that maps XML to a {@link PushTransport} object.
 * 
 */
final class TransportDataHandler extends a_2
{

	/**
	 * Properties are matched by identity, so only the PushProperties constants are recognised. Any
	 * other child property is ignored.
	 */
	@Override
	public Object a(Object caller, org.dmfs.k.a_2 property, Object value, org.dmfs.k.b.a callback)
	{
		PushTransport transport = (PushTransport) caller;

		if (property == PushProperties.transportUri)
		{
			transport.uri = (URI) value;
		}
		else if (property == PushProperties.transportData)
		{
			transport.params = (Map) value;
		}
		else if (property == PushProperties.refreshInterval)
		{
			// The value is unboxed from Integer and stored as seconds.
			transport.ttl = (Integer) value;
		}
		return transport;
	}


	/**
	 * A reused instance is reset with c() instead of allocating a new one.
	 */
	@Override
	public Object a(org.dmfs.k.a_2 property, Object reuse, org.dmfs.k.b.a callback)
	{
		if (reuse != null)
		{
			PushTransport transport = (PushTransport) reuse;
			transport.c();
			return transport;
		}
		return new PushTransport();
	}
}
