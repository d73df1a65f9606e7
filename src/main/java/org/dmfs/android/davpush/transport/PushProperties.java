package org.dmfs.android.davpush.transport;

import org.dmfs.k.a.m;
import org.dmfs.k.a_2;
import org.dmfs.k.c_2;

/**
 * A bunch of constants for all push related property names.
 * 
 */
public final class PushProperties
{

	/**
	 * Property schema for the <href>transport</href> element.
	 */
	final static a_2 transport = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "transport"), PushTransport.factory);

	/**
	 * A URI property mapping to the value of the <href>transport-uri</href> property.
	 */
	final static a_2 transportUri = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "transport-uri"), m.a);

	/**
	 * Property for the <href>refresh-interval</href> property.
	 */
	final static a_2 refreshInterval = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "refresh-interval"), org.dmfs.k.a.d.a);

	/**
	 * Property for the <href>transport-data</href> element, which maps to a map.
	 */
	final static a_2 transportData = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "transport-data"),
		new org.dmfs.k.a.b((byte) 0));

}
