package org.dmfs.dav.multistatus;

import org.dmfs.xml.parser.Reusable;
import org.dmfs.xml.types.ValueFactory;

/**
 * A reusable value for structured content like <code>error</code> elements.
 * 
 * 
 */
public final class ReusableHandlerValue implements Reusable
{
    /**
     * A {@link ValueFactory} to produce {@link ReusableHandlerValue}s.
     */
    public final static ValueFactory factory = new ReusableFactory();


    /**
     * No fields are held, so there is nothing to reset between reuses.
     */
    @Override
    public void recycle()
    {
    }

}
