package org.dmfs.android.davpush.transport;

import org.dmfs.dav.multistatus.q;
import org.dmfs.k.a.k;
import org.dmfs.k.a.l;
import org.dmfs.k.a_2;
import org.dmfs.k.c_2;

public final class SubscribeProperties
{
	/**
	 * Each property here is in the dav-push namespace. Entries of the supported transport set are
	 * read with PushProperties.transport, and TransportUriGetter yields each entry's URI.
	 */
	public final static a_2 subscribeUrl = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "subscribe-URL"), new l(q.j));

	public final static a_2 topic = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "topic"), k.a);

	public final static a_2 supportedTransportSet = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "supported-transport-set"), new org.dmfs.k.a.f(new TransportUriGetter(),
		PushProperties.transport));
}
