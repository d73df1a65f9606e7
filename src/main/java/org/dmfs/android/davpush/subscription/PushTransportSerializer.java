package org.dmfs.android.davpush.subscription;

import java.io.IOException;

import org.dmfs.k.a.a_2;

/**
 * Serializes the transport URI and the client data of a {@link PushTransport}.
 */
final class PushTransportSerializer extends a_2
{
	@Override
	public void a(org.dmfs.k.a_2 descriptor, Object obj, org.dmfs.k.c.g serializer, org.dmfs.k.c.a namespaceResolver) throws IOException,
		org.dmfs.k.c.b
	{
		PushTransport pushTransport = (PushTransport) obj;
		// Any object other than a PushTransport fails the cast above; transport-uri is written
		// before client-data.
		serializer.a(PushXml.transportUriElement, pushTransport.uri, namespaceResolver);
		serializer.a(PushXml.clientDataElement, pushTransport.clientData, namespaceResolver);
	}
}
