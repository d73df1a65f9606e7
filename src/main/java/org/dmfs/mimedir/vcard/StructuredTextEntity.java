package org.dmfs.mimedir.vcard;

import java.util.List;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.exceptions.MimeDirFormatException;

/**
 * A vCard property whose value has components separated by semicolons (N, ADR, ORG).
 */
public class StructuredTextEntity extends TextEntity
{

	public StructuredTextEntity(ContentLine contentLine)
	{
		super(contentLine);
	}


	/**
	 * Returns all components.
	 */
	public String[] getData() throws MimeDirFormatException
	{
		List<String> components = split(getRawValue(), ';');
		return components.toArray(new String[components.size()]);
	}


	/**
	 * Returns the component at the given index or <code>null</code> if it is missing or empty.
	 */
	public String getComponent(int index) throws MimeDirFormatException
	{
		String[] components = getData();
		return index < components.length && components[index].length() > 0 ? components[index] : null;
	}


	public void setData(String[] components)
	{
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < components.length; ++i)
		{
			if (i > 0)
			{
				value.append(';');
			}
			value.append(escape(components[i]));
		}
		mContentLine.setTextValue(value.toString());
	}


	/**
	 * Returns <code>true</code> if all components are empty.
	 */
	public boolean isEmpty() throws MimeDirFormatException
	{
		return getRawValue().replace(";", "").trim().length() == 0;
	}
}
