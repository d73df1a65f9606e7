/*
 * Writes the content of a selected-transport element from a PushTransport: a transport-uri child
 * holding the URI, then a client-data child holding the string.
 */
package org.dmfs.android.davpush.subscription;

import java.io.IOException;

import org.dmfs.xml.Property;
import org.dmfs.xml.types.AbstractValueType;
import org.dmfs.xml.writer.ElementWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;

/**
 * Serializes the transport URI and the client data of a {@link PushTransport}.
 */
final class PushTransportSerializer extends AbstractValueType
{
	@Override
	public void writeValue(Property descriptor, Object obj, ElementWriter serializer, WriteContext namespaceResolver) throws IOException,
		WriteException
	{
		PushTransport pushTransport = (PushTransport) obj;
		// The order of these two calls is the order of the children in the request XML.
		serializer.writeChild(PushXml.transportUriElement, pushTransport.uri, namespaceResolver);
		serializer.writeChild(PushXml.clientDataElement, pushTransport.clientData, namespaceResolver);
	}
}
