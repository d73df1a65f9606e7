package org.dmfs.dav.acl;

import org.dmfs.xml.QName;

/**
 * The names of elements related to WebDAV ACLs.
 * 
 */
public final class PrincipalNames
{

    /**
     * The name of a principal.
     */
    public final static QName principalName = QName.get("DAV:", "principal");

}
