package org.dmfs.xml.types;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.xml.Property;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.writer.ElementWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;


/**
 * The values of the child elements as a {@link List}.
 * 
 * @param <T>
 *            The type of the items.
 */
public final class ListValueType<T> extends ChildValueType
{

	/**
	 * A list of the values of all children of the given {@link Property}, other children are ignored.
	 */
	public ListValueType(Property child)
	{
		super(child);
	}


	/**
	 * A list of the values of all child elements, parsed by the given {@link ValueFactory} unless their property is known.
	 */
	public ListValueType(ValueFactory childType)
	{
		super(childType);
	}


	@Override
	public Object startValue(Property property, Object oldValue, ParseContext context)
	{
		if (oldValue != null)
		{
			((List<?>) oldValue).clear();
			return oldValue;
		}
		return new ArrayList<T>(8);
	}


	@SuppressWarnings("unchecked")
	@Override
	public Object addChildValue(Object oldValue, Property property, Object childValue, ParseContext context)
	{
		if (takes(property))
		{
			((List<Object>) oldValue).add(childValue);
		}
		return oldValue;
	}


	@Override
	public void writeValue(Property property, Object value, ElementWriter elementWriter, WriteContext context) throws IOException, WriteException
	{
		for (Object item : (List<?>) value)
		{
			elementWriter.writeChild(childFor(item), mChild != null ? item : null, context);
		}
	}
}
