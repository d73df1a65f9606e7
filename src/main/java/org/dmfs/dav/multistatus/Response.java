package org.dmfs.dav.multistatus;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dmfs.xml.Property;
import org.dmfs.xml.parser.Reusable;
import org.dmfs.xml.types.ValueFactory;

/**
 * A representation of a WebDAV &lt;response&gt; element.
 * 
 * 
 */
public final class Response implements Reusable
{

    /**
     * The {@link ValueFactory} for {@link Response}s.
     */
    public final static ValueFactory factory = new ResponseHandler();

    /**
     * A map of status codes to PropStat elements
     */
    Map propstatsByStatus;

    /**
     * A map of {@link Property}s to PropStat elements
     * <p>
     * This map is automatically maintained while PropStat elements are added.
     * </p>
     */
    Map propertiesByName;

    /**
     * A list of all hrefs in this response.
     * <p>
     * Relative hrefs are only resolved if {@link #resolveHrefs(URI)} has been called.
     * </p>
     */
    List hrefs = new ArrayList(16);

    /**
     * The status of this response. This is <code>-1</code> if the response has no status of its own.
     */
    int status = -1;

    /**
     * The description of this response.
     */
    String description;

    /**
     * The error of this response.
     */
    ReusableHandlerValue error;

    /**
     * The base URI of this response, if any.
     */
    URI baseUri;


    /**
     * Add a {@link PropStat} to this response and index its properties by name.
     * 
     * @param propstat
     *            The {@link PropStat} to add.
     * @return The {@link PropStat} that was previously stored for the same status or <code>null</code>.
     */
    PropStat addPropStat(PropStat propstat)
    {
        // Each property name points to the last added PropStat that contains it. A property found
        // in two propstats resolves to the later one.
        if (propertiesByName == null)
        {
            propertiesByName = new HashMap(16);
        }

        Set propertyNames = propstat.getPropertyNames();
        if (propertyNames != null)
        {
            for (Iterator iter = propertyNames.iterator(); iter.hasNext();)
            {
                propertiesByName.put(iter.next(), propstat);
            }
        }

        if (propstatsByStatus == null)
        {
            propstatsByStatus = new HashMap(6);
        }
        // The status is read at this point, so the PropStat must be complete. A second PropStat
        // with the same status replaces the first one here and that first one is returned, but
        // names indexed only by it still point to it.
        return (PropStat) propstatsByStatus.put(Integer.valueOf(propstat.getStatus()), propstat);
    }


    /**
     * The HTTP status code of this response.
     * 
     * @return The HTTP status code.
     */
    public int getStatus()
    {
        return status;
    }


    /**
     * Returns the value of a property with the given name. Return null in case the requested property has not been sent by the server.
     * 
     * @param property
     *            The property to look up.
     * @return The value of the property or <code>null</code>.
     */
    public Object getProperty(Property property)
    {
        // Two lookups: from name to PropStat, then the value inside it. Null if either step finds
        // nothing.
        PropStat propstat = propertiesByName == null ? null : (PropStat) propertiesByName.get(property);

        return propstat == null ? null : propstat.getProperty(property);
    }


    /**
     * Resolve all relative hrefs against the given base URI.
     * 
     * @param baseUri
     *            The URI to resolve relative hrefs against.
     */
    public void resolveHrefs(URI baseUri)
    {
        // This field is resolved only if it is relative. The hrefs below are resolved against the
        // argument, not against this field.
        if (this.baseUri != null && !this.baseUri.isAbsolute())
        {
            this.baseUri = baseUri.resolve(this.baseUri);
        }

        // Relative entries are replaced in place, and absolute entries are left as they are.
        for (int i = 0, count = hrefs.size(); i < count; ++i)
        {
            URI href = (URI) hrefs.get(i);
            if (!href.isAbsolute())
            {
                hrefs.set(i, baseUri.resolve(href));
            }
        }
    }


    /**
     * Get the href of this response. This is only available if this response has no status of its own.
     * 
     * @return The href of this response or <code>null</code>. In case of multiple hrefs, this returns the first one.
     */
    public URI getHref()
    {
        // Returns null whenever a status is set. Throws IndexOutOfBoundsException when no href was
        // added.
        return status == -1 ? (URI) hrefs.get(0) : null;
    }


    @Override
    public void recycle()
    {
        // The href list is cleared in place and kept.
        hrefs.clear();
        status = -1;
        if (propertiesByName != null)
        {
            propertiesByName.clear();
        }
        if (propstatsByStatus != null)
        {
            // Each stored PropStat is recycled so that its map and fields can be reused.
            for (Iterator iter = propstatsByStatus.values().iterator(); iter.hasNext();)
            {
                Object o = iter.next();
                ((PropStat) o).recycle();
            }
            propstatsByStatus.clear();
        }
        description = null;
        error = null;
        baseUri = null;
    }
}
