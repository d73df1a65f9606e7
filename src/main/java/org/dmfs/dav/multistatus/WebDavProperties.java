package org.dmfs.dav.multistatus;

import org.dmfs.dav.acl.PrincipalNames;
import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.types.ListValueType;
import org.dmfs.xml.types.NameValueType;
import org.dmfs.xml.types.StringValueType;


/**
 * Properties of WebDAV resources (RFC 4918).
 */
public final class WebDavProperties
{
	/**
	 * The display name of a resource.
	 */
	public final static Property displayName = Property.create(QName.get("DAV:", "displayname"), StringValueType.INSTANCE);

	/**
	 * The resource type, a list of the names of its child elements, like <code>DAV:collection</code>.
	 */
	public final static Property resourceType = Property.create(QName.get("DAV:", "resourcetype"), new ListValueType<QName>(NameValueType.INSTANCE));

	/**
	 * A principal resource type, by name only (unlike the ACL principal element).
	 */
	final static Property principalType = Property.create(PrincipalNames.principalName, NameValueType.INSTANCE, resourceType);
}
