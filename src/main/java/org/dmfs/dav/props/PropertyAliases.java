package org.dmfs.dav.props;

import org.dmfs.xml.Property;

/**
 * Aliases for a few often used {@link Property}s.
 * 
 * 
 */
public final class PropertyAliases
{
    /**
     * The comment property.
     */
    public final static Property comment = DavProperties.commentProperty;

    /**
     * The creator-displayname property.
     */
    public final static Property creatorDisplayNameProperty = DavProperties.creatorDisplayName;

    /**
     * The supported-method-set property.
     */
    public final static Property supportedMethodSetProperty = DavProperties.supportedMethodSet;

    /**
     * The supported-report-set property.
     */
    public final static Property supportedReportSetProperty = DavProperties.supportedReportSet;
}
