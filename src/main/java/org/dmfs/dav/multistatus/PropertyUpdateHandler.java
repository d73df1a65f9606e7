/*
 * Parses a propertyupdate element into a PropertyUpdate and writes it back. The map of each set
 * child is merged into setProperties, and the map of each remove child into removeProperties.
 * writeValue emits one set element and one remove element, each only when its map is non-empty.
 */
package org.dmfs.dav.multistatus;

import java.io.IOException;
import java.util.Map;

import org.dmfs.xml.Property;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.types.AbstractValueType;
import org.dmfs.xml.writer.ElementWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;

/**
 * A value parser and producer for a property update element.
 * 
 * 
 */
final class PropertyUpdateHandler extends AbstractValueType
{

    @Override
    public Object addChildValue(Object oldValue, Property property, Object text, ParseContext context)
    {
        PropertyUpdate pu = (PropertyUpdate) oldValue;

        if (property == PropertyNames.set)
        {
            if (pu.setProperties == null)
            {
                // The first map becomes the instance's own map by reference. From the second set
                // child on, its entries are copied in with putAll, with later values winning for
                // the same property, and the copied map goes back to the context for reuse.
                pu.setProperties = (Map) text;
            }
            else
            {
                pu.setProperties.putAll((Map) text);
                // the merged map is handed back to the context
                context.recycle(PropertyNames.set, (Map) text);
            }
        }

        // This is a separate if rather than an else-if, so the check runs even after a set match.
        // A property can equal only one of the two constants, though.
        if (property == PropertyNames.remove)
        {
            if (pu.removeProperties == null)
            {
                pu.removeProperties = (Map) text;
            }
            else
            {
                pu.removeProperties.putAll((Map) text);
                // the merged map is handed back to the context
                context.recycle(PropertyNames.remove, (Map) text);
            }
        }

        return oldValue;
    }


    @Override
    public Object startValue(Property property, Object oldValue, ParseContext context)
    {
        PropertyUpdate pu = (PropertyUpdate) oldValue;
        if (pu != null)
        {
            pu.recycle();
        }
        else
        {
            pu = new PropertyUpdate();
        }
        return pu;
    }


    @Override
    public void writeValue(Property property, Object text, ElementWriter textWriter, WriteContext context) throws IOException, WriteException
    {
        PropertyUpdate pu = (PropertyUpdate) text;

        if (pu.setProperties != null && pu.setProperties.size() > 0)
        {
            textWriter.writeChild(PropertyNames.set, pu.setProperties, context);
        }

        if (pu.removeProperties != null && pu.removeProperties.size() > 0)
        {
            textWriter.writeChild(PropertyNames.remove, pu.removeProperties, context);
        }
    }
}
