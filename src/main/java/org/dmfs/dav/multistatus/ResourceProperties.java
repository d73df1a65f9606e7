package org.dmfs.dav.multistatus;

import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.types.StringValueType;

/**
 * Properties of WebDAV resources.
 */
public final class ResourceProperties
{
	public final static Property name = WebDavProperties.displayName;

	/**
	 * The sync-token of a collection (RFC 6578).
	 */
	public final static Property syncToken = Property.create(QName.get("DAV:", "sync-token"), StringValueType.INSTANCE);
}
