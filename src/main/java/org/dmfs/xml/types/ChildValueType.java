package org.dmfs.xml.types;

import java.util.HashMap;
import java.util.Map;

import org.dmfs.xml.Property;
import org.dmfs.xml.QName;


/**
 * Base of the types built from child elements: either of one given child {@link Property} or of any child element, parsed by a given {@link ValueFactory}.
 */
abstract class ChildValueType extends AbstractValueType
{
	/**
	 * The one child {@link Property} to take or <code>null</code> to take all.
	 */
	final Property mChild;

	private final ValueFactory mChildType;

	private final Map<QName, Property> mChildren = new HashMap<QName, Property>(8);


	ChildValueType(Property child)
	{
		mChild = child;
		mChildType = null;
	}


	ChildValueType(ValueFactory childType)
	{
		mChild = null;
		mChildType = childType;
	}


	/**
	 * Whether a child of the given {@link Property} is part of the value.
	 */
	final boolean takes(Property property)
	{
		return mChild == null || mChild == property;
	}


	@Override
	public Property getChildProperty(QName name)
	{
		if (mChildType == null)
		{
			return null;
		}
		synchronized (mChildren)
		{
			Property result = mChildren.get(name);
			if (result == null)
			{
				result = new Property(name, mChildType);
				mChildren.put(name, result);
			}
			return result;
		}
	}


	/**
	 * The {@link Property} to write an item with: the child property, or for {@link QName} items an element of that name.
	 */
	final Property childFor(Object item)
	{
		return mChild != null ? mChild : getChildProperty((QName) item);
	}
}
