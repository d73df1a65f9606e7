package org.dmfs.dav.acl;

import java.net.URI;

/**
 * URIs of WebDAV pseudo principals.
 * 
 * 
 */
public final class PseudoPrincipals
{

    /**
     * The URI of the pseudo <code>DAV:all</code> principal.
     */
    public final static URI allPrincipalUri = URI.create("http://vendor.example/pseudo-principals/all");

    /**
     * The URI of the pseudo <code>DAV:authenticated</code> principal.
     */
    public final static URI authenticatedPrincipalUri = URI.create("http://vendor.example/pseudo-principals/authenticated");

    /**
     * The URI of the pseudo <code>DAV:unauthenticated</code> principal.
     */
    public final static URI unauthenticatedPrincipalUri = URI.create("http://vendor.example/pseudo-principals/unauthenticated");

    /**
     * The URI of the pseudo <code>DAV:self</code> principal.
     */
    public final static URI selfPrincipalUri = URI.create("http://vendor.example/pseudo-principals/self");

}
