package org.dmfs.xml.types;

import java.io.IOException;

import org.dmfs.xml.Property;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.writer.ElementWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;


/**
 * The value of the (last) child element, like the <code>href</code> in <code>&lt;principal-URL>&lt;href>...&lt;/href>&lt;/principal-URL></code>.
 */
public final class ElementValueType extends ChildValueType
{

	/**
	 * The value of the child of the given {@link Property}.
	 */
	public ElementValueType(Property child)
	{
		super(child);
	}


	/**
	 * The value of any child element, parsed by the given {@link ValueFactory} unless its property is known.
	 */
	public ElementValueType(ValueFactory childType)
	{
		super(childType);
	}


	@Override
	public Object startValue(Property property, Object oldValue, ParseContext context)
	{
		return null;
	}


	@Override
	public Object addChildValue(Object oldValue, Property property, Object childValue, ParseContext context)
	{
		return takes(property) ? childValue : oldValue;
	}


	@Override
	public void writeValue(Property property, Object value, ElementWriter elementWriter, WriteContext context) throws IOException, WriteException
	{
		elementWriter.writeChild(childFor(value), mChild != null ? value : null, context);
	}
}
