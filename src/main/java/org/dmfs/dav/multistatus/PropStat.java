package org.dmfs.dav.multistatus;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.dmfs.xml.Property;
import org.dmfs.xml.parser.Reusable;
import org.dmfs.xml.types.ValueFactory;

/**
 * A representation of a WebDAV propstat element.
 * 
 * 
 */
public final class PropStat implements Reusable
{
    /**
     * The {@link ValueFactory} for {@link PropStat}s.
     */
    public final static ValueFactory factory = new PropStatHandler();

    /**
     * The properties.
     */
    Map properties;

    /**
     * The status for these properties.
     */
    int status = -1;

    /**
     * An error handler for this propstat.
     */
    ReusableHandlerValue error;

    /**
     * The description for this propstat.
     */
    String description;


    /**
     * Returns the status associated with this status set. The default is 200 in case no status property was present.
     * 
     * @return The status as defined in RFC-2616. The default is 200 in case no status property was present.
     */
    public int getStatus()
    {
        // After recycle this is -1 until a status is added, or until finishValue sets 200 in
        // non-strict parsing.
        return this.status;
    }


    /**
     * Returns the value of a property with the given name.
     * 
     * @param property
     *            The property to look up.
     * @return The value of the property or <code>null</code> if there is none.
     */
    public Object getProperty(Property property)
    {
        // Null when no prop element has been added.
        return properties == null ? null : properties.get(property);
    }


    /**
     * Returns a {@link Set} of property names that this {@link PropStat} contains. The returned set is unmodifiable.
     * 
     * @return The property names or <code>null</code> if there are no properties.
     */
    public Set getPropertyNames()
    {
        // This is a read-only view, so later changes to the map show through it, and recycle
        // empties it.
        return properties == null ? null : Collections.unmodifiableSet(properties.keySet());
    }


    @Override
    public void recycle()
    {
        // -1 marks that no status element has been seen yet; PropStatHandler.finishValue checks
        // for it.
        status = -1;
        if (properties != null)
        {
            // Cleared in place, so the map instance stays attached for reuse.
            properties.clear();
        }
        error = null;
        description = null;
    }
}
