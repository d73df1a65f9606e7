package org.dmfs.dav.acl;

import org.dmfs.xml.QName;

/**
 * The names of privilege elements in ACLs and related properties.
 * 
 */
public final class PrivilegeNames
{

    /**
     * The name of the all privilege.
     */
    public final static QName all = QName.get("DAV:", "all");

    /**
     * The name of the bind privilege.
     */
    public final static QName bind = QName.get("DAV:", "bind");

    /**
     * The name of the read privilege.
     */
    public final static QName read = QName.get("DAV:", "read");

    /**
     * The name of the read-acl privilege.
     */
    public final static QName readAcl = QName.get("DAV:", "read-acl");

    /**
     * The name of the read-current-user-privilege-set privilege.
     */
    public final static QName readCurrentUserPrivilegeSet = QName.get("DAV:", "read-current-user-privilege-set");

    /**
     * The name of the write privilege.
     */
    public final static QName write = QName.get("DAV:", "write");

    /**
     * The name of the write-acl privilege.
     */
    public final static QName writeAcl = QName.get("DAV:", "write-acl");

    /**
     * The name of the write-properties privilege.
     */
    public final static QName writeProperties = QName.get("DAV:", "write-properties");

    /**
     * The name of the write-content privilege.
     */
    public final static QName writeContent = QName.get("DAV:", "write-content");

    /**
     * The name of the unbind privilege.
     */
    public final static QName unbind = QName.get("DAV:", "unbind");

    /**
     * The name of the unlock privilege.
     */
    public final static QName unlock = QName.get("DAV:", "unlock");

}
