/*
 * Parses an addressbook element into an AddressbookEntry and writes one back. Parsing fills a
 * fresh State with the id and local account, then with column values, and finishValue checks the
 * id and builds both accounts. Writing emits the id and local account, then each non-null column
 * as a string child. Column properties are created on demand and shared across calls.
 */
package org.dmfs.android.provider.addressbooks;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.parser.ParseException;
import org.dmfs.xml.types.AbstractValueType;
import org.dmfs.xml.types.StringValueType;
import org.dmfs.xml.writer.ElementWriter;
import org.dmfs.xml.writer.PropertyWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;

import android.accounts.Account;
import android.content.ContentValues;


/**
 * Reads and writes an {@link AddressbookEntry}: its id and local account as attributes, its values as child elements named by column.
 */
final class AddressbookEntryBuilder extends AbstractValueType
{
	/**
	 * An entry while it's parsed.
	 */
	private final static class State
	{
		/**
		 * -1 marks an id that was never read, and finishValue rejects any negative id.
		 */
		int id = -1;
		String accountName;
		String accountType;
		final ContentValues values = new ContentValues(16);
	}

	private final Map<QName, Property> mColumns = new HashMap<QName, Property>(16);


	@Override
	public Object startValue(Property property, Object oldValue, ParseContext context)
	{
		return new State();
	}


	@Override
	public Object parseChildElement(Property property, Object oldValue, QName elementName, String xmlContent, ParseContext context) throws ParseException
	{
		State state = (State) oldValue;
		// Names are matched by identity against the three keys, and any other name is ignored
		// here.
		if (elementName == AddressbookEntry.ID_KEY)
		{
			try
			{
				state.id = Integer.parseInt(xmlContent);
			}
			catch (NumberFormatException e)
			{
				throw new ParseException("invalid id " + xmlContent, e);
			}
		}
		else if (elementName == AddressbookEntry.ACCOUNT_NAME_KEY)
		{
			state.accountName = xmlContent;
		}
		else if (elementName == AddressbookEntry.ACCOUNT_TYPE_KEY)
		{
			state.accountType = xmlContent;
		}
		return state;
	}


	@Override
	public Property getChildProperty(QName name)
	{
		synchronized (mColumns)
		{
			// Each column name maps to one cached Property, made on first sight with a string
			// value type, so every column, known or not, is read as text.
			Property result = mColumns.get(name);
			if (result == null)
			{
				result = new Property(name, StringValueType.INSTANCE);
				mColumns.put(name, result);
			}
			return result;
		}
	}


	/**
	 * Values are keyed by the property's local name, so <color>#ff0000</color> sets the column
	 * color to the string "#ff0000".
	 */
	@Override
	public Object addChildValue(Object oldValue, Property property, Object childValue, ParseContext context)
	{
		((State) oldValue).values.put(property.name.name, (String) childValue);
		return oldValue;
	}


	@Override
	public Object finishValue(Object oldValue, ParseContext context) throws ParseException
	{
		State state = (State) oldValue;
		if (state.id < 0)
		{
			throw new ParseException("addressbook without id");
		}
		try
		{
			// Without an account name there is no local account. The master account comes from the
			// account_name and account_type columns. Account rejects an empty name or type with
			// IllegalArgumentException, which becomes a ParseException naming the id, e.g.
			// "addressbook 3 without valid account".
			Account localAccount = state.accountName == null ? null : new Account(state.accountName, state.accountType);
			Account masterAccount = new Account(state.values.getAsString("account_name"), state.values.getAsString("account_type"));
			return new AddressbookEntry(localAccount, masterAccount, state.id, state.values);
		}
		catch (IllegalArgumentException e)
		{
			throw new ParseException("addressbook " + state.id + " without valid account", e);
		}
	}


	@Override
	public void writeChildElements(Object value, PropertyWriter propertyWriter, WriteContext writeContext) throws IOException, WriteException
	{
		AddressbookEntry entry = (AddressbookEntry) value;
		propertyWriter.writeElement(AddressbookEntry.ID_KEY, Integer.toString(entry.id), writeContext);
		if (entry.localAccount != null)
		{
			propertyWriter.writeElement(AddressbookEntry.ACCOUNT_NAME_KEY, entry.localAccount.name, writeContext);
			propertyWriter.writeElement(AddressbookEntry.ACCOUNT_TYPE_KEY, entry.localAccount.type, writeContext);
		}
	}


	@Override
	public void writeValue(Property property, Object value, ElementWriter elementWriter, WriteContext context) throws IOException, WriteException
	{
		ContentValues values = ((AddressbookEntry) value).values;
		for (String column : values.keySet())
		{
			Object columnValue = values.get(column);
			// Null columns are skipped, so they are absent when the file is read again. Other
			// values are written through toString, so an Integer 1 comes back as the string "1".
			if (columnValue != null)
			{
				elementWriter.writeChild(getChildProperty(QName.get(column)), columnValue.toString(), context);
			}
		}
	}
}
