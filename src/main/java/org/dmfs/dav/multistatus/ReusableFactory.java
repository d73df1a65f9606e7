/*
 * Supplies ReusableHandlerValue instances to the parser. An existing value is recycled and
 * returned, and otherwise a new one is created, so structured children such as error reuse one
 * object.
 */
package org.dmfs.dav.multistatus;

import org.dmfs.xml.Property;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.types.AbstractValueType;

/**
 * A factory for {@link ReusableHandlerValue}s.
 * 
 * 
 */
final class ReusableFactory extends AbstractValueType
{

    @Override
    public Object startValue(Property property, Object oldValue, ParseContext context)
    {
        ReusableHandlerValue text = (ReusableHandlerValue) oldValue;
        if (text != null)
        {
            text.recycle();
        }
        else
        {
            text = new ReusableHandlerValue();
        }
        return text;
    }
}
