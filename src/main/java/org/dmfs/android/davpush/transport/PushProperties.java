package org.dmfs.android.davpush.transport;

import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.types.IntegerValueType;
import org.dmfs.xml.types.MapValueType;
import org.dmfs.xml.types.UriValueType;


/**
 * A bunch of constants for all push related property names.
 * 
 */
public final class PushProperties
{

	/**
	 * Property schema for the <href>transport</href> element.
	 */
	final static Property transport = Property.create(QName.get("urn:ietf:params:xml:ns:dav-push", "transport"), PushTransport.factory);

	/**
	 * A URI property mapping to the value of the <href>transport-uri</href> property.
	 */
	final static Property transportUri = Property.create(QName.get("urn:ietf:params:xml:ns:dav-push", "transport-uri"), UriValueType.INSTANCE);

	/**
	 * Property for the <href>refresh-interval</href> property.
	 */
	final static Property refreshInterval = Property.create(QName.get("urn:ietf:params:xml:ns:dav-push", "refresh-interval"), IntegerValueType.INSTANCE);

	/**
	 * Property for the <href>transport-data</href> element, which maps to a map.
	 */
	final static Property transportData = Property.create(QName.get("urn:ietf:params:xml:ns:dav-push", "transport-data"),
		new MapValueType());

}
