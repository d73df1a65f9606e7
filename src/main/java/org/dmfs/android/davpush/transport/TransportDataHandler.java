/*
 * Builds a PushTransport from a transport element. startValue supplies a new or recycled object,
 * and addChildValue stores the transport-uri, transport-data and refresh-interval values in it.
 */
package org.dmfs.android.davpush.transport;

import java.net.URI;
import java.util.Map;

import org.dmfs.xml.Property;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.types.AbstractValueType;
import org.dmfs.xml.types.ValueFactory;

/**
 * An {@link ValueFactory} that maps XML to a {@link PushTransport} object.
 * 
 */
final class TransportDataHandler extends AbstractValueType
{

	@Override
	public Object addChildValue(Object caller, Property property, Object value, ParseContext callback)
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
			// The boxed Integer is unboxed into ttl, which getTtlMillis treats as seconds.
			transport.ttl = (Integer) value;
		}
		return transport;
	}


	@Override
	public Object startValue(Property property, Object reuse, ParseContext callback)
	{
		// recycle resets uri and ttl to their defaults and empties params, so no earlier
		// transport's values carry into this one.
		if (reuse != null)
		{
			PushTransport transport = (PushTransport) reuse;
			transport.recycle();
			return transport;
		}
		return new PushTransport();
	}
}
