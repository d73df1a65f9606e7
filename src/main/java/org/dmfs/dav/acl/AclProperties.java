package org.dmfs.dav.acl;

import java.net.URI;

import org.dmfs.dav.multistatus.PropertyNames;
import org.dmfs.dav.sets.SetMerger;
import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.types.ElementValueType;
import org.dmfs.xml.types.ListValueType;
import org.dmfs.xml.types.NameValueType;

/**
 * WebDAV ACL {@link Property}s.
 * 
 * 
 */
public final class AclProperties
{

// -------------------------------------------------------------------------------
// common ACL properties
// -------------------------------------------------------------------------------

    /**
     * The principal property.
     */
    public final static Property principal = Property.create(PrincipalNames.principalName, new ElementValueType(NameValueType.INSTANCE));

    /**
     * The <code>DAV:all</code> pseudo principal.
     */
    public final static Property allPrincipal = Property.create(QName.get("DAV:", "all"), new AllPrincipal());

    /**
     * The <code>DAV:authenticated</code> pseudo principal.
     */
    public final static Property authenticatedPrincipal = Property.create(QName.get("DAV:", "authenticated"), new AuthenticatedPrincipal());

    /**
     * The <code>DAV:unauthenticated</code> pseudo principal.
     */
    public final static Property unauthenticatedPrincipal = Property.create(QName.get("DAV:", "unauthenticated"), new UnauthenticatedPrincipal());

    /**
     * The <code>DAV:self</code> pseudo principal.
     */
    public final static Property selfPrincipal = Property.create(QName.get("DAV:", "self"), new SelfPrincipal());

// -------------------------------------------------------------------------------
// aggregate ACL privileges
// -------------------------------------------------------------------------------

    /**
     * The privilege element.
     */
    public final static Property privilegeElement = Property.create(QName.get("DAV:", "privilege"), new ListValueType<QName>(NameValueType.INSTANCE));

    /**
     * The <code>DAV:all</code> privilege.
     */
    public final static Property allPrivilege = Property.create(PrivilegeNames.all, NameValueType.INSTANCE, privilegeElement);

    /**
     * The <code>DAV:bind</code> privilege.
     */
    public final static Property bindPrivilege = Property.create(PrivilegeNames.bind, NameValueType.INSTANCE, privilegeElement);

    /**
     * The <code>DAV:read</code> privilege.
     */
    public final static Property readPrivilege = Property.create(PrivilegeNames.read, NameValueType.INSTANCE, privilegeElement);

    /**
     * The <code>DAV:read-acl</code> privilege.
     */
    public final static Property readAclPrivilege = Property.create(PrivilegeNames.readAcl, NameValueType.INSTANCE, privilegeElement);

    /**
     * The <code>DAV:read-current-user-privilege-set</code> privilege.
     */
    public final static Property readCurrentUserPrivilegeSetPrivilege = Property.create(PrivilegeNames.readCurrentUserPrivilegeSet, NameValueType.INSTANCE,
        privilegeElement);

    /**
     * The <code>DAV:write</code> privilege.
     */
    public final static Property writePrivilege = Property.create(PrivilegeNames.write, NameValueType.INSTANCE, privilegeElement);

    /**
     * The <code>DAV:write-acl</code> privilege.
     */
    public final static Property writeAclPrivilege = Property.create(PrivilegeNames.writeAcl, NameValueType.INSTANCE, privilegeElement);

    /**
     * The <code>DAV:write-properties</code> privilege.
     */
    public final static Property writePropertiesPrivilege = Property.create(PrivilegeNames.writeProperties, NameValueType.INSTANCE, privilegeElement);

    /**
     * The <code>DAV:write-content</code> privilege.
     */
    public final static Property writeContentPrivilege = Property.create(PrivilegeNames.writeContent, NameValueType.INSTANCE, privilegeElement);

    /**
     * The <code>DAV:unbind</code> privilege.
     */
    public final static Property unbindPrivilege = Property.create(PrivilegeNames.unbind, NameValueType.INSTANCE, privilegeElement);

    /**
     * The <code>DAV:unlock</code> privilege.
     */
    public final static Property unlockPrivilege = Property.create(PrivilegeNames.unlock, NameValueType.INSTANCE, privilegeElement);

// -------------------------------------------------------------------------------
// others
// -------------------------------------------------------------------------------

    /**
     * The current-user-privilege-set property.
     */
    final static Property currentUserPrivilegeSet = Property.create(QName.get("DAV:", "current-user-privilege-set"), new SetMerger(privilegeElement));

    /**
     * The principal-collection-set property.
     */
    final static Property principalCollectionSet = Property.create(QName.get("DAV:", "principal-collection-set"), new ListValueType<URI>(PropertyNames.href));
}
