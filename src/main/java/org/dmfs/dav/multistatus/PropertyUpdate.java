package org.dmfs.dav.multistatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.xml.Property;
import org.dmfs.xml.parser.Reusable;
import org.dmfs.xml.types.ValueFactory;

/**
 * A representation of a &lt;propertyupdate&gt; element.
 * 
 * 
 */
public final class PropertyUpdate implements Reusable
{
    /**
     * The {@link ValueFactory} to create {@link PropertyUpdate}s.
     */
    public final static ValueFactory factory = new PropertyUpdateHandler();

    /**
     * A map of all set elements.
     */
    Map setProperties;

    /**
     * A map of all remove elements.
     */
    Map removeProperties;


    /**
     * Get a map of properties to set. The returned map is unmodifiable. You can use {@link #setProperty(Property, Object)} to modify the map.
     * 
     * @return A map of properties to set.
     */
    public Map getSetProperties()
    {
        // Null when nothing was set. Otherwise this is a read-only view that follows later
        // setProperty calls.
        return setProperties == null ? null : Collections.unmodifiableMap(setProperties);
    }


    /**
     * Add a property to be set.
     * 
     * @param property
     * @param value
     */
    public void setProperty(Property property, Object value)
    {
        if (setProperties == null)
        {
            setProperties = new HashMap(16);
        }
        // A property set here is dropped from the remove map, so the last call wins. Maps filled
        // by PropertyUpdateHandler are not reconciled this way.
        setProperties.put(property, value);
        if (removeProperties != null)
        {
            removeProperties.remove(property);
        }
    }


    @Override
    public void recycle()
    {
        if (removeProperties != null)
        {
            // Both maps are cleared in place and kept for reuse.
            removeProperties.clear();
        }

        if (setProperties != null)
        {
            setProperties.clear();
        }
    }
}
