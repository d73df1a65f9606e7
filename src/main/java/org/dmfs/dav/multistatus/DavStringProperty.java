package org.dmfs.dav.multistatus;

import java.util.ArrayList;

import org.dmfs.utils.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Simple WebDAV property holding a string as its value.
 * 
 */
public class DavStringProperty extends DavProperty
{
	/**
	 * Text is kept as raw chunks in mValueList until getValue joins them into mValue; after that
	 * the list is null.
	 */
	private ArrayList<String> mValueList = null;
	private String mValue = null;


	/**
	 * Create a DavStringProperty with the given name.
	 * 
	 * @param name
	 *            Name of the property
	 */
	public DavStringProperty(String name)
	{
		super(name);
	}


	/**
	 * Creates a DavStringProperty with the given name and namespace.
	 * 
	 * @param name
	 *            The property's name.
	 * @param namespace
	 *            The property's namespace.
	 */
	public DavStringProperty(String name, String namespace)
	{
		super(name, namespace);
	}


	/**
	 * Creates a DavStringProperty and sets its value.
	 * 
	 * @param name
	 *            The property's name.
	 * @param namespace
	 *            The property's namespace.
	 * @param value
	 *            The string to set as initial content.
	 */
	public DavStringProperty(String name, String namespace, String value)
	{
		super(name, namespace);
		mValueList = new ArrayList<String>();
		mValueList.add(value);
	}


	/**
	 * Gets the value from the property.
	 * 
	 * @return The property's text content.
	 */
	public String getValue()
	{
		// The join is done lazily and only once; the trimmed result is cached and the list is
		// dropped. With no chunks the value stays null.
		if (mValue == null)
		{
			if (mValueList != null && mValueList.size() > 0)
			{
				mValue = StringUtils.bigJoin(mValueList).trim();
			}
			mValueList = null;
		}

		return mValue;
	}


	/**
	 * Checks whether the property has either <code>null</code> or no values.
	 * 
	 * @return <code>true</code> if this property has <code>null</code> or no values.
	 */
	public boolean isNull()
	{
		return mValue == null && (mValueList == null || mValueList.size() == 0);
	}


	/**
	 * Sets the property's text content.
	 * 
	 * @param value
	 *            The new value to set.
	 */
	public void setValue(String value)
	{
		if (mValueList == null)
		{
			mValueList = new ArrayList<String>();
		}
		else
		{
			mValueList.clear();
		}

		// Drops the cached value so the next getValue joins the new list.
		mValue = null;
		mValueList.add(value);
	}


	@Override
	public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException
	{
		// nothing to do here
	}


	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		// nothing to do here
	}


	@Override
	public void characters(char[] ch, int start, int length)
	{
		// After getValue has cached a value, new text starts a fresh list and drops the cache, so
		// it replaces the old value rather than appending.
		if (mValueList == null)
		{
			mValueList = new ArrayList<String>();
			mValue = null;
		}

		String val = new String(ch, start, length);
		mValueList.add(val);
	}


	@Override
	public void copyFrom(DavProperty other)
	{
		super.copyFrom(other);

		if (DavStringProperty.class.isInstance(other))
		{
			if (((DavStringProperty) other).mValueList != null)
			{
				// The list is copied, so later changes on either side do not affect the other.
				mValueList = new ArrayList<String>(((DavStringProperty) other).mValueList);
			}
			else
			{
				mValueList = null;
			}

			mValue = ((DavStringProperty) other).mValue;
		}
	}

}
