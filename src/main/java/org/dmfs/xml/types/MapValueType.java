/*
 * Collects every child element into a HashMap from its Property to its parsed value. The base is
 * built with StringValueType, so a child whose property is found nowhere else gets a Property
 * cached per name by getChildProperty and is parsed as text. Writing walks the entries and writes
 * each key's element with its value.
 */
package org.dmfs.xml.types;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dmfs.xml.Property;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.writer.ElementWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;


/**
 * The child elements as a {@link Map} of {@link Property} to value, like the <code>prop</code> element of WebDAV. Child elements of unknown properties are
 * taken as text.
 */
public final class MapValueType extends ChildValueType
{
	public final static MapValueType INSTANCE = new MapValueType();


	public MapValueType()
	{
		super(StringValueType.INSTANCE);
	}


	@Override
	public Object startValue(Property property, Object oldValue, ParseContext context)
	{
		if (oldValue != null)
		{
			((Map<?, ?>) oldValue).clear();
			return oldValue;
		}
		return new HashMap<Property, Object>(16);
	}


	/**
	 * There is no takes() check, so every child is stored. Property does not override equals, so
	 * keys match by identity, and a repeated element, which maps to the same cached Property,
	 * replaces the earlier value.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object addChildValue(Object oldValue, Property property, Object childValue, ParseContext context)
	{
		((Map<Property, Object>) oldValue).put(property, childValue);
		return oldValue;
	}


	@Override
	public void writeValue(Property property, Object value, ElementWriter elementWriter, WriteContext context) throws IOException, WriteException
	{
		if (value != null)
		{
			for (Iterator<? extends Map.Entry<?, ?>> iter = ((Map<?, ?>) value).entrySet().iterator(); iter.hasNext();)
			{
				Map.Entry<?, ?> entry = iter.next();
				elementWriter.writeChild((Property) entry.getKey(), entry.getValue(), context);
			}
		}
	}
}
