package org.dmfs.android.xmlmagic.bundle;

import org.dmfs.k.a.a_2;

/**
 * Handler that matches the values of its child elements with an expected value taken from the current context.
 */
public final class ValueMatchHandler extends a_2
{
    /**
     * After the first mismatch, later values are neither compared nor passed to the context.
     */
    @Override
    public final Object a(Object data, org.dmfs.k.a_2 matcher, Object value, org.dmfs.k.b.a context)
    {
        boolean matches = (Boolean) data;
        if (matches)
        {
            // only check further values while we still match
            Object expected = context.e();

            if (expected == null)
            {
                // no expected value yet, pass the current value to the context
                context.a(value);
            }
            else
            {
                // Uses equals, so equal but distinct objects still match.
                matches = expected.equals(value);
                context.a(value);
            }
        }
        return matches;
    }


    /**
     * Starts as matching, so an element with no children yields true.
     */
    @Override
    public final Object a(org.dmfs.k.a_2 matcher, Object data, org.dmfs.k.b.a context)
    {
        // default is to match
        return true;
    }
}
