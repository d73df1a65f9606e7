/*
 * Collects the values of one child Property into a HashMap, each under the key the KeyGetter
 * returns for it, and drops children of other properties. A recycled map is cleared and reused.
 * Writing emits one child element per map value.
 */
package org.dmfs.xml.types;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.xml.Property;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.writer.ElementWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;


/**
 * The values of all children of one {@link Property} as a {@link Map}, each under the key a {@link KeyGetter} returns for it.
 */
public final class KeyedMapValueType extends ChildValueType
{
	private final KeyGetter mKeyGetter;


	public KeyedMapValueType(KeyGetter keyGetter, Property child)
	{
		super(child);
		mKeyGetter = keyGetter;
	}


	@Override
	public Object startValue(Property property, Object oldValue, ParseContext context)
	{
		if (oldValue != null)
		{
			((Map<?, ?>) oldValue).clear();
			return oldValue;
		}
		return new HashMap<Object, Object>(16);
	}


	@SuppressWarnings("unchecked")
	@Override
	public Object addChildValue(Object oldValue, Property property, Object childValue, ParseContext context)
	{
		// Children with equal keys overwrite each other, so if two children both map to the key
		// "a", only the later one stays.
		if (takes(property))
		{
			((Map<Object, Object>) oldValue).put(mKeyGetter.getKey(childValue), childValue);
		}
		return oldValue;
	}


	@Override
	public void writeValue(Property property, Object value, ElementWriter elementWriter, WriteContext context) throws IOException, WriteException
	{
		// Keys are not written, and values come out in HashMap iteration order, not document
		// order.
		for (Object item : ((Map<?, ?>) value).values())
		{
			elementWriter.writeChild(mChild, item, context);
		}
	}
}
