/*
 * Maps an element's attributes onto the public fields of a class. startValue makes an instance
 * with the no-argument constructor. parseChildElement converts each attribute to the type of the
 * field whose Attribute annotation carries its name, and writeChildElements writes every annotated
 * field back in its string form.
 */
package org.dmfs.android.xml.builder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;

import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.builder.annotations.Attribute;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.parser.ParseException;
import org.dmfs.xml.types.AbstractValueType;
import org.dmfs.xml.writer.PropertyWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;


/**
 * Builds an object of a class from the attributes of an element: each attribute goes into the field annotated with its name (String, URI, boolean, int
 * and long fields).
 */
public final class ReflectionObjectBuilder extends AbstractValueType
{
	private final Class<?> mClass;


	public ReflectionObjectBuilder(Class<?> clazz)
	{
		mClass = clazz;
	}


	@Override
	public Object startValue(Property property, Object oldValue, ParseContext context) throws ParseException
	{
		try
		{
			// The class needs an accessible no-argument constructor; any failure, such as an
			// abstract class, becomes a ParseException.
			return mClass.newInstance();
		}
		catch (Exception e)
		{
			throw new ParseException("can't create " + mClass.getName(), e);
		}
	}


	@Override
	public Object parseChildElement(Property property, Object oldValue, QName elementName, String xmlContent, ParseContext context) throws ParseException
	{
		// getFields sees only public fields, inherited ones included. Each field annotated with
		// the attribute's name gets the value, and an attribute that matches no field is ignored.
		for (Field field : mClass.getFields())
		{
			Attribute attribute = field.getAnnotation(Attribute.class);
			if (attribute != null && attribute.name().equals(elementName.name))
			{
				Class<?> type = field.getType();
				try
				{
					if (type == URI.class)
					{
						field.set(oldValue, new URI(xmlContent));
					}
					else if (type == boolean.class)
					{
						// parseBoolean never throws: anything but "true" in any case, such as
						// "yes", gives false.
						field.setBoolean(oldValue, Boolean.parseBoolean(xmlContent));
					}
					else if (type == int.class)
					{
						field.setInt(oldValue, Integer.parseInt(xmlContent));
					}
					else if (type == long.class)
					{
						field.setLong(oldValue, Long.parseLong(xmlContent));
					}
					else
					{
						// Any other type gets the raw string. A field that can't hold a String
						// makes set throw, and like a malformed URI or a number such as "abc" for
						// an int field, that becomes a ParseException.
						field.set(oldValue, xmlContent);
					}
				}
				catch (Exception e)
				{
					throw new ParseException("invalid value of attribute " + elementName + ": " + xmlContent, e);
				}
			}
		}
		return oldValue;
	}


	@Override
	public void writeChildElements(Object value, PropertyWriter propertyWriter, WriteContext writeContext) throws IOException, WriteException
	{
		for (Field field : mClass.getFields())
		{
			Attribute attribute = field.getAnnotation(Attribute.class);
			if (attribute != null)
			{
				try
				{
					Object fieldValue = field.get(value);
					// A null field is passed on as a null value rather than skipped.
					propertyWriter.writeElement(QName.get(attribute.name()), fieldValue == null ? null : fieldValue.toString(), writeContext);
				}
				catch (IllegalAccessException e)
				{
					throw new WriteException("can't read field " + field.getName());
				}
			}
		}
	}
}
