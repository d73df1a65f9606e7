package org.dmfs.dav.apple;

import java.io.IOException;

import org.dmfs.xml.Property;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.types.AbstractValueType;
import org.dmfs.xml.writer.ElementWriter;
import org.dmfs.xml.writer.PropertyWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;

/**
 * A {@link ValueType} for colors.
 * 
 * 
 */
final class ColorValueType extends AbstractValueType
{
    /**
     * Parse a RGBA color as hex string (e.g. "#FF00007f") or in short notation (#f07) and returns it as ARGB integer. The alpha component is ignored and
     * replaced by full opacity. Values of other lengths are returned as parsed.
     * 
     * @param hexColorString
     *            The hex string representation of a color, with or without <code>#</code> prefix.
     * @return The color or <code>null</code> if the string is <code>null</code> or not a valid hex number.
     */
    private static Integer parseColor(String hexColorString)
    {
        // A null string yields null; an empty string fails in parseLong and also yields null.
        if (hexColorString != null)
        {
            if (hexColorString.startsWith("#"))
            {
                hexColorString = hexColorString.substring(1);
            }

            try
            {
                int len = hexColorString.length();
                // Parsed as a long so that eight digits above 7FFFFFFF do not overflow; the cast
                // keeps the low 32 bits. More than 16 digits throws and yields null.
                int colorvalue = (int) Long.parseLong(hexColorString, 16);

                // Eight digits are rrggbbaa: the alpha byte is dropped and replaced by FF.
                // Example: "FF00007f" is 0xFF000000 after the mask, 0xFFFF0000 after the
                // sign-extending shift, and 0xFFFF0000 as the result.
                if (len > 6)
                {
                    colorvalue &= 0xFFFFFF00;
                    colorvalue = colorvalue >> 8;
                    return colorvalue |= 0xFF000000;
                }

                // rrggbb only gets full alpha added, e.g. "336699" becomes 0xFF336699.
                if (len == 6)
                {
                    return colorvalue |= 0xFF000000;
                }

                // Each of the three digits is doubled. Example: "f07" gives r=0xF and g=b=0xF07,
                // so the result is 0xFFFF0077.
                if (len == 3)
                {
                    int r = colorvalue >> 8;
                    int g = colorvalue;
                    int b = g;
                    return (b & 0xf) | ((b & 0xf) << 4) | (g & 0xf0) << 4 | (g & 0xf0) << 8 | (r & 0xf) << 16 | (r & 0xf) << 20 | 0xFF000000;
                }

                // Any other length keeps the parsed value, with no alpha added.
                return colorvalue;
            }
            catch (NumberFormatException e)
            {
                // not a valid hex number, return null
            }
        }
        return null;
    }


    @Override
    public Object parseValue(Object oldValue, String xmlContent, ParseContext context)
    {
        return parseColor(xmlContent);
    }


    @Override
    public void writeChildElements(Object value, PropertyWriter propertyWriter, WriteContext writeContext) throws IOException, WriteException
    {
        // Every color is marked "custom" in its child element.
        propertyWriter.writeElement(SymbolicColor.symbolicColor, "custom", writeContext);
    }


    @Override
    public void writeValue(Property property, Object text, ElementWriter textWriter, WriteContext context) throws IOException, WriteException
    {
        // A null value writes no text at all.
        Integer color = (Integer) text;
        if (color != null)
        {
            // shift from aarrggbb to rrggbbaa format
            int c = (color >> 24 & 0xFF) | (color << 8);

            // Example: 0xFF336699 becomes 0x336699FF, since the left shift drops the alpha byte
            // before it is ORed back into the low byte.
            String hexString = Integer.toHexString(c);
            // Pads to eight digits: a one-digit string gets seven zeros, an eight-digit string
            // none.
            textWriter.writeText("#" + "0000000".substring(hexString.length() - 1) + hexString, context);
        }
    }

}
