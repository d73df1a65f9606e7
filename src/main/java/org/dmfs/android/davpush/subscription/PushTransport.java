package org.dmfs.android.davpush.subscription;

import java.net.URI;
import org.dmfs.xml.types.ValueFactory;

/**
 * Describes a push transport.
 *
 */
public final class PushTransport
{
	/**
	 * Both values are written as-is by PushTransportSerializer as transport-uri and client-data.
	 */
	public PushTransport(URI uri, String clientData)
	{
		this.uri = uri;
		this.clientData = clientData;
	}


	/**
	 * The URI where push notifications will be send.
	 */
	public final URI uri;

	/**
	 * Arbitrary data that we want to receive with the push notification.
	 */
	public final String clientData;

	/**
	 * The serializer for push transports.
	 */
	public final static ValueFactory serializer = new PushTransportSerializer();
}
