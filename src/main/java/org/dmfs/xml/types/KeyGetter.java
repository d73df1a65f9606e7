package org.dmfs.xml.types;

/**
 * Returns the key of an element for a {@link KeyedMapValueType}.
 */
public interface KeyGetter
{
	public Object getKey(Object element);
}
