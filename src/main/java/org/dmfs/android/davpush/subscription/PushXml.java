/*
 * Declares the DAV-Push XML elements, each as a Property binding a name in the
 * urn:ietf:params:xml:ns:dav-push namespace to the value type that reads or writes it. Every
 * property registers in the shared xmlNamespace context, which SubscribeRequestBody uses to write
 * subscribe requests and TopicsResponseHandler uses to parse error responses.
 */
package org.dmfs.android.davpush.subscription;

import org.dmfs.xml.ParserContext;
import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.types.SetValueType;
import org.dmfs.xml.types.StringValueType;
import org.dmfs.xml.types.UriValueType;


/**
 * The XML definitions for the DAV-Push protocol.
 *
 */
public final class PushXml
{
	public static final ParserContext xmlNamespace = new ParserContext();

	static final Property clientDataElement = Property.create(QName.get("urn:ietf:params:xml:ns:dav-push", "client-data"), StringValueType.INSTANCE, xmlNamespace);

	static final Property expiresElement = Property.create(QName.get("urn:ietf:params:xml:ns:dav-push", "expires"), StringValueType.INSTANCE, xmlNamespace);

	static final Property topicElement = Property.create(QName.get("urn:ietf:params:xml:ns:dav-push", "topic"), StringValueType.INSTANCE, xmlNamespace);

	static final Property transportUriElement = Property.create(QName.get("urn:ietf:params:xml:ns:dav-push", "transport-uri"), UriValueType.INSTANCE, xmlNamespace);

	/**
	 * topicElement must stay declared above this line: static fields initialize in textual order,
	 * so moving it below would hand null to SetValueType.
	 */
	static final Property invalidTopicsElement = Property.create(QName.get("urn:ietf:params:xml:ns:dav-push", "invalid-topics"), new SetValueType(topicElement),
		xmlNamespace);

	static final Property selectedTransportElement = Property.create(QName.get("urn:ietf:params:xml:ns:dav-push", "selected-transport"), PushTransport.serializer,
		xmlNamespace);

	public static final Property subscribeElement = Property.create(QName.get("urn:ietf:params:xml:ns:dav-push", "subscribe"), Subscription.serializer, xmlNamespace);

	/**
	 * InvalidTopicsMerger makes a subscription-error element parse to one Set of topic names.
	 */
	public static final Property subscriptionErrorElement = Property.create(QName.get("urn:ietf:params:xml:ns:dav-push", "subscription-error"),
		new InvalidTopicsMerger(), xmlNamespace);

}
