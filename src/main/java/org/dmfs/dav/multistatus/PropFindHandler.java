/*
 * Parses a propfind element into a PropFind and writes it back. startValue yields a reset or new
 * PropFind, and addChildValue records the prop and include maps and the propname and allprop
 * flags. writeValue picks exactly one request form from those flags.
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
 * A parser and writer for a &lt;propfind&gt; element.
 * 
 * 
 */
final class PropFindHandler extends AbstractValueType
{

    @Override
    public Object addChildValue(Object oldValue, Property property, Object value, ParseContext context)
    {
        PropFind pf = (PropFind) oldValue;
        if (property == PropertyNames.prop || property == PropertyNames.include)
        {
            if (pf.properties == null)
            {
                // The first map is adopted by reference, not copied. Later prop or include maps
                // are merged into it with putAll, so a property named twice keeps the later value.
                pf.properties = (Map) value;
            }
            else
            {
                pf.properties.putAll((Map) value);
            }
        }
        else if (property == PropertyNames.propname)
        {
            pf.propname = true;
        }
        else if (property == PropertyNames.allprop)
        {
            pf.allprop = true;
        }
        return oldValue;
    }


    @Override
    public Object startValue(Property property, Object oldValue, ParseContext context)
    {
        PropFind propfind = (PropFind) oldValue;
        if (propfind != null)
        {
            propfind.recycle();
        }
        else
        {
            propfind = new PropFind();
        }
        return propfind;
    }


    @Override
    public void writeValue(Property property, Object text, ElementWriter textWriter, WriteContext context) throws IOException, WriteException
    {
        PropFind pf = (PropFind) text;

        // allprop wins over propname. If both flags are set, only allprop is written, plus include
        // when the map has entries.
        if (pf.allprop)
        {
            textWriter.writeChild(PropertyNames.allprop, null, context);
            if (pf.properties != null && pf.properties.size() > 0)
            {
                textWriter.writeChild(PropertyNames.include, pf.properties, context);
            }
        }
        else if (pf.propname)
        {
            textWriter.writeChild(PropertyNames.propname, null, context);
        }
        else
        {
            // With neither flag set, the property map is written as prop whatever its contents.
            textWriter.writeChild(PropertyNames.prop, pf.properties, context);
        }
    }
}
