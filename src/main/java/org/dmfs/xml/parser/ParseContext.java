package org.dmfs.xml.parser;

import java.util.HashMap;
import java.util.Map;

import org.dmfs.xml.Property;


/**
 * The state of one parse. It keeps values handed back for reuse, each one is passed to the next element of the same {@link Property}.
 */
public class ParseContext
{
	private final Map<Property, Object> mRecycled = new HashMap<Property, Object>(16);

	private Object mValue;


	/**
	 * Hand a value back for reuse. The caller must not use it anymore.
	 * 
	 * @param property
	 *            The {@link Property} the value belongs to.
	 * @param value
	 *            The value, may be <code>null</code>.
	 */
	public void recycle(Property property, Object value)
	{
		if (value != null)
		{
			mRecycled.put(property, value);
		}
	}


	/**
	 * Take a value that has been handed back for the given {@link Property}.
	 * 
	 * @return The value or <code>null</code>.
	 */
	public Object getRecycled(Property property)
	{
		return mRecycled.remove(property);
	}


	/**
	 * Keep a value for the elements that follow, e.g. one that later values are matched against.
	 * 
	 * @param value
	 *            The value, may be <code>null</code>.
	 */
	public void setValue(Object value)
	{
		mValue = value;
	}


	/**
	 * Take the value that was kept last by {@link #setValue(Object)}.
	 * 
	 * @return The value or <code>null</code>.
	 */
	public Object getValue()
	{
		return mValue;
	}
}
