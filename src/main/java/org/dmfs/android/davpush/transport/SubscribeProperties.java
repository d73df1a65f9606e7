/*
 * Declares the DAV push properties read from a server: subscribe-URL as an href element value,
 * topic as a string, and supported-transport-set as a map of transport elements keyed by their
 * transport URI.
 */
package org.dmfs.android.davpush.transport;

import org.dmfs.dav.multistatus.PropertyNames;

import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.types.ElementValueType;
import org.dmfs.xml.types.KeyedMapValueType;
import org.dmfs.xml.types.StringValueType;

public final class SubscribeProperties
{
	public final static Property subscribeUrl = Property.create(QName.get("urn:ietf:params:xml:ns:dav-push", "subscribe-URL"), new ElementValueType(PropertyNames.href));

	public final static Property topic = Property.create(QName.get("urn:ietf:params:xml:ns:dav-push", "topic"), StringValueType.INSTANCE);

	/**
	 * Transports that lack transport-uri all get PushTransport.defaultUri as their key.
	 */
	public final static Property supportedTransportSet = Property.create(QName.get("urn:ietf:params:xml:ns:dav-push", "supported-transport-set"), new KeyedMapValueType(new TransportUriGetter(),
		PushProperties.transport));
}
