package org.dmfs.dav.multistatus;

import org.dmfs.dav.PropertyBag;
import org.dmfs.xml.types.ValueFactory;

/**
 * A representation for a propfind element.
 * 
 * 
 */
public final class PropFind extends PropertyBag
{
    /**
     * The {@link ValueFactory} to create {@link PropFind} elements.
     */
    public final static ValueFactory factory = new PropFindHandler();

    /**
     * Write a propname element.
     */
    boolean propname;

    /**
     * Write an allprop element.
     */
    boolean allprop;


    /**
     * Clear the <code>propname</code> flag.
     * 
     * @return This {@link PropFind}.
     */
    public PropFind withoutPropname()
    {
        // Only the writer reads this flag. If both flags are set, allprop still wins over
        // propname.
        this.propname = false;
        return this;
    }


    /**
     * Clear the <code>allprop</code> flag.
     * 
     * @return This {@link PropFind}.
     */
    public PropFind withoutAllprop()
    {
        this.allprop = false;
        return this;
    }


    /**
     * Checks whether this {@link PropFind} contains an <code>allprop</code> element.
     * 
     * @return <code>true</code> if this {@link PropFind} contains an <code>allprop</code> element, <code>false</code> otherwise.
     */
    public boolean isAllprop()
    {
        return allprop;
    }


    @Override
    public void recycle()
    {
        // Resets both flags and clears the property map in place, so the map instance is kept for
        // reuse.
        propname = false;
        allprop = false;
        if (properties != null)
        {
            properties.clear();
        }
    }
}
