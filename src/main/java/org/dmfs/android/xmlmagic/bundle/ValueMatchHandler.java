package org.dmfs.android.xmlmagic.bundle;

import org.dmfs.xml.Property;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.types.AbstractValueType;

/**
 * Handler that matches the values of its child elements with an expected value taken from the current context.
 */
public final class ValueMatchHandler extends AbstractValueType
{
    /**
     * After the first mismatch, later values are neither compared nor passed to the context.
     */
    @Override
    public final Object addChildValue(Object data, Property matcher, Object value, ParseContext context)
    {
        boolean matches = (Boolean) data;
        if (matches)
        {
            // only check further values while we still match
            Object expected = context.getValue();

            if (expected == null)
            {
                // no expected value yet, pass the current value to the context
                context.setValue(value);
            }
            else
            {
                // Uses equals, so equal but distinct objects still match.
                matches = expected.equals(value);
                context.setValue(value);
            }
        }
        return matches;
    }


    /**
     * Starts as matching, so an element with no children yields true.
     */
    @Override
    public final Object startValue(Property matcher, Object data, ParseContext context)
    {
        // default is to match
        return true;
    }
}
