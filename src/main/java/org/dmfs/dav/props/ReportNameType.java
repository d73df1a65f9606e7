/*
 * Maps the name child of a supported-method element to an HttpMethod when parsing. When writing,
 * it emits an HttpMethod as a single name child that carries its method name.
 */
package org.dmfs.dav.props;

import java.io.IOException;

import org.dmfs.http.HttpMethod;
import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.types.AbstractValueType;
import org.dmfs.xml.writer.PropertyWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;

/**
 * A {@link ValueType} for parsing the name element in a <code>supported-method</code> property to a {@link HttpMethod}.
 * 
 * 
 */
final class ReportNameType extends AbstractValueType
{

    @Override
    public Object parseChildElement(Property property, Object oldValue, QName elementName, String xmlContent, ParseContext context)
    {
        // The element name is compared by reference against DavProperties.nameProperty. Any other
        // child element yields null.
        return elementName == DavProperties.nameProperty ? HttpMethod.get(xmlContent) : null;
    }


    @Override
    public void writeChildElements(Object value, PropertyWriter propertyWriter, WriteContext writeContext) throws IOException, WriteException
    {
        HttpMethod method = (HttpMethod) value;
        propertyWriter.writeElement(DavProperties.nameProperty, method.name, writeContext);
    }

}
