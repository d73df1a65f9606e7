/*
 * Parses and writes propstat elements as PropStat objects. startValue resets or creates the
 * PropStat, and addChildValue stores the prop, status, error and description children. finishValue
 * runs after all children to validate the result. writeValue emits prop and status first, then the
 * optional error and description.
 */
package org.dmfs.dav.multistatus;

import java.io.IOException;
import java.util.Map;

import org.dmfs.dav.PropertyContext;
import org.dmfs.xml.Property;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.parser.ParseException;
import org.dmfs.xml.types.AbstractValueType;
import org.dmfs.xml.writer.ElementWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;

/**
 * A parser and writer for a &lt;propstat&gt; element.
 * 
 * 
 */
final class PropStatHandler extends AbstractValueType
{

    @Override
    public Object addChildValue(Object oldValue, Property property, Object text, ParseContext context)
    {
        PropStat propstat = (PropStat) oldValue;

        if (property == PropertyNames.prop)
        {
            // hand the previous prop map back to the context before replacing it
            context.recycle(PropertyNames.prop, propstat.properties);
            // The new map is stored by reference, so a second prop child replaces the first rather
            // than merging with it.
            propstat.properties = (Map) text;
        }
        else if (property == PropertyNames.status)
        {
            // Status child values arrive as Integer, and this overwrites the -1 sentinel set by
            // recycle.
            propstat.status = ((Integer) text).intValue();
        }
        else if (property == PropertyNames.error)
        {
            propstat.error = (ReusableHandlerValue) text;
        }
        else if (property == PropertyNames.description)
        {
            propstat.description = text.toString();
        }

        return oldValue;
    }


    @Override
    public Object finishValue(Object oldValue, ParseContext context) throws ParseException
    {
        PropStat propstat = (PropStat) oldValue;
        // Contexts that are not a PropertyContext count as strict. Lenient handling applies only
        // when a PropertyContext reports isStrict() as false.
        boolean strict = !(context instanceof PropertyContext) || ((PropertyContext) context).isStrict();
        // A status of -1 means no status child was seen. In lenient mode such a propstat gets 200,
        // so a missing status reads as success.
        if (propstat.status == -1)
        {
            if (strict)
            {
                throw new ParseException("<propstat> must contain a status element!");
            }
            else
            {
                // use default status
                propstat.status = 200;
            }
        }

        // Lenient mode accepts a missing prop child and leaves properties null, which PropStat's
        // getters then report as null.
        if (strict && propstat.properties == null)
        {
            throw new ParseException("<propstat> must contain a prop element!");
        }

        return propstat;
    }


    @Override
    public Object startValue(Property property, Object oldValue, ParseContext context)
    {
        PropStat propStat = (PropStat) oldValue;
        if (propStat != null)
        {
            propStat.recycle();
        }
        else
        {
            propStat = new PropStat();
        }
        return propStat;
    }


    @Override
    public void writeValue(Property property, Object text, ElementWriter textWriter, WriteContext context) throws IOException, WriteException
    {
        PropStat propstat = (PropStat) text;

        textWriter.writeChild(PropertyNames.prop, propstat.properties, context);
        // prop and status are written in every case, while error and description are written only
        // when present.
        textWriter.writeChild(PropertyNames.status, Integer.valueOf(propstat.status), context);

        if (propstat.error != null)
        {
            textWriter.writeChild(PropertyNames.error, propstat.error, context);
        }

        if (propstat.description != null)
        {
            textWriter.writeChild(PropertyNames.description, propstat.description, context);
        }
    }
}
