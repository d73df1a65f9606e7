/*
 * Declares the CardDAV address-data property, which holds the vCard text of a card and is read as
 * a plain string.
 */
package org.dmfs.dav.carddav;

import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.types.StringValueType;

/**
 * CardDAV (RFC 6352) properties.
 */
public final class CardDavProperties
{
	public final static Property addressData = Property.create(QName.get("urn:ietf:params:xml:ns:carddav", "address-data"), StringValueType.INSTANCE);
}
