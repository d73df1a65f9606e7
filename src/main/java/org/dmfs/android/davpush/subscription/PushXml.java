package org.dmfs.android.davpush.subscription;

import org.dmfs.k.a.m;
import org.dmfs.k.a_2;
import org.dmfs.k.c_2;

/**
 * The XML definitions for the DAV-Push protocol.
 *
 */
public final class PushXml
{
	/**
	 * Every element below is registered with this one namespace object, which
	 * TopicsResponseHandler also passes to its parser.
	 */
	public static final org.dmfs.k.d xmlNamespace = new org.dmfs.k.d();

	static final a_2 clientDataElement = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "client-data"), org.dmfs.k.a.k
		.a, xmlNamespace);

	static final a_2 expiresElement = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "expires"), org.dmfs.k.a.k
		.a, xmlNamespace);

	static final a_2 topicElement = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "topic"), org.dmfs.k.a.k
		.a, xmlNamespace);

	static final a_2 transportUriElement = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "transport-uri"), m.a, xmlNamespace);

	/**
	 * Built from topicElement, so it must stay declared below it; a static field read before its
	 * initializer is still null.
	 */
	static final a_2 invalidTopicsElement = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "invalid-topics"), new org.dmfs.k.a.i(topicElement),
		xmlNamespace);

	/**
	 * Uses PushTransport.serializer, so it depends on that class being initialized.
	 */
	static final a_2 selectedTransportElement = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "selected-transport"), PushTransport.serializer,
		xmlNamespace);

	public static final a_2 subscribeElement = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "subscribe"), Subscription.serializer, xmlNamespace);

	/**
	 * Children of subscription-error are combined by InvalidTopicsMerger.
	 */
	public static final a_2 subscriptionErrorElement = a_2.a(c_2.a("urn:ietf:params:xml:ns:dav-push", "subscription-error"),
		new InvalidTopicsMerger(), xmlNamespace);

}
