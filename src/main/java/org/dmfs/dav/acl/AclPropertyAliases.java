package org.dmfs.dav.acl;

import org.dmfs.xml.Property;

/**
 * Aliases for two often used properties of namespace <code>DAV:</code>.
 * 
 */
public final class AclPropertyAliases
{
    /**
     * The current-user-privilege-set property.
     */
    public final static Property currentUserPrivilegeSet = AclProperties.currentUserPrivilegeSet;

    /**
     * The principal-collection-set property.
     */
    public final static Property principalCollectionSet = AclProperties.principalCollectionSet;
}
