/*
 * Collects the values of one child Property into a HashSet and drops children of other properties,
 * clearing and reusing a recycled set. Writing emits one element of that child property per item.
 */
package org.dmfs.xml.types;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.xml.Property;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.writer.ElementWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;


/**
 * The values of all children of one {@link Property} as a {@link Set}.
 */
public final class SetValueType extends ChildValueType
{

	public SetValueType(Property child)
	{
		super(child);
	}


	@Override
	public Object startValue(Property property, Object oldValue, ParseContext context)
	{
		if (oldValue != null)
		{
			((Set<?>) oldValue).clear();
			return oldValue;
		}
		return new HashSet<Object>(16);
	}


	@SuppressWarnings("unchecked")
	@Override
	public Object addChildValue(Object oldValue, Property property, Object childValue, ParseContext context)
	{
		// Duplicates collapse by the values' equals, so two children with the text "x" under a
		// string child type give a one-item set.
		if (takes(property))
		{
			((Set<Object>) oldValue).add(childValue);
		}
		return oldValue;
	}


	@Override
	public void writeValue(Property property, Object value, ElementWriter elementWriter, WriteContext context) throws IOException, WriteException
	{
		for (Object item : (Set<?>) value)
		{
			// Items come out in HashSet iteration order, not document order.
			elementWriter.writeChild(mChild, item, context);
		}
	}
}
