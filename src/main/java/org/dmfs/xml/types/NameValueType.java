package org.dmfs.xml.types;

import org.dmfs.xml.Property;
import org.dmfs.xml.parser.ParseContext;


/**
 * The name of an element as a {@link org.dmfs.xml.QName}, its content is ignored.
 */
public final class NameValueType extends AbstractValueType
{
	public final static NameValueType INSTANCE = new NameValueType();


	@Override
	public Object startValue(Property property, Object oldValue, ParseContext context)
	{
		return property.name;
	}
}
