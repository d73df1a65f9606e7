package org.dmfs.dav.acl;

import org.dmfs.xml.Property;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.types.AbstractValueType;

/**
 * A {@link ValueType} for parsing <code>DAV:unauthenticated</code> pseudo principals of <code>DAV:</code> namespace into the URI of the pseudo
 * principal.
 * 
 * 
 */
final class UnauthenticatedPrincipal extends AbstractValueType
{

    @Override
    public Object startValue(Property property, Object oldValue, ParseContext context)
    {
        // The element content and oldValue are ignored; every DAV:unauthenticated element maps to
        // this one URI.
        return PseudoPrincipals.unauthenticatedPrincipalUri;
    }

}
