/*
 * Builds and writes MultiStatus objects. The parser calls startValue once per multistatus element
 * to get a fresh or recycled instance, then calls addChildValue for each parsed child, whose value
 * is stored in the instance's package-private fields. writeValue reads the same fields back out as
 * child elements, in the order responses, description, href.
 */
package org.dmfs.dav.multistatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.dmfs.xml.Property;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.types.AbstractValueType;
import org.dmfs.xml.writer.ElementWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;

/**
 * A value handler for the multistatus element.
 * 
 * 
 */
final class MultiStatusHandler extends AbstractValueType
{

    @Override
    public Object addChildValue(Object oldValue, Property property, Object myValue, ParseContext context)
    {
        // Children are matched by reference against the shared PropertyNames constants. A child
        // that matches none of them is dropped without error.
        if (property == PropertyNames.response)
        {
            MultiStatus multistatus = (MultiStatus) oldValue;
            if (multistatus.responses == null)
            {
                // The list is created lazily on the first response, so a multistatus with no
                // responses keeps responses null, and writeValue then writes no response children.
                multistatus.responses = new ArrayList(32);
            }

            multistatus.responses.add((Response) myValue);
        }
        else if (property == PropertyNames.href)
        {
            MultiStatus multistatus = (MultiStatus) oldValue;
            multistatus.href = myValue.toString();
        }
        else if (property == PropertyNames.description)
        {
            MultiStatus multistatus = (MultiStatus) oldValue;
            multistatus.description = myValue.toString();
        }
        // oldValue is returned unchanged so that the same instance keeps collecting the later
        // children.
        return oldValue;
    }


    @Override
    public Object startValue(Property property, Object oldValue, ParseContext context)
    {
        MultiStatus multiStatus = (MultiStatus) oldValue;
        // A non-null old value is reset through recycle and reused instead of allocating a new
        // object. Its responses list is cleared rather than replaced.
        if (multiStatus != null)
        {
            multiStatus.recycle();
        }
        else
        {
            multiStatus = new MultiStatus();
        }
        return multiStatus;
    }


    @Override
    public void writeValue(Property property, Object text, ElementWriter textWriter, WriteContext context) throws IOException, WriteException
    {
        MultiStatus multistatus = (MultiStatus) text;

        if (multistatus.responses != null)
        {
            for (Iterator responseIter = multistatus.responses.iterator(); responseIter.hasNext();)
            {
                textWriter.writeChild(PropertyNames.response, responseIter.next(), context);
            }
        }

        if (multistatus.description != null)
        {
            textWriter.writeChild(PropertyNames.description, multistatus.description, context);
        }

        if (multistatus.href != null)
        {
            textWriter.writeChild(PropertyNames.href, multistatus.href, context);
        }
    }
}
