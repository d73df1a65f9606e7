/*
 * Declares the two linked properties of the addressbooks file. ADDRESSBOOKS collects parsed
 * entries into a SparseArrayCompat keyed by id and writes each entry back as an ADDRESSBOOK child.
 * ADDRESSBOOK parses and writes a single entry with AddressbookEntry's adapter.
 */
package org.dmfs.android.provider.addressbooks;

import java.io.IOException;

import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.types.AbstractValueType;
import org.dmfs.xml.writer.ElementWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;

import android.support.v4.util.SparseArrayCompat;


/**
 * The elements of the addressbooks file: <code>&lt;addressbooks>&lt;addressbook id=".." account_name=".." account_type="..">&lt;column>value&lt;/column>...
 * &lt;/addressbook>...&lt;/addressbooks></code>.
 */
final class AddressbookXml
{
	/**
	 * All addressbooks, a {@link SparseArrayCompat} of {@link AddressbookEntry}s by id.
	 */
	final static Property ADDRESSBOOKS = Property.create(QName.get("addressbooks"), new AbstractValueType()
	{
		@Override
		public Object startValue(Property property, Object oldValue, ParseContext context)
		{
			return new SparseArrayCompat(16);
		}


		@Override
		public Object addChildValue(Object oldValue, Property property, Object childValue, ParseContext context)
		{
			// ADDRESSBOOK is only read here at parse time, after both static fields are set.
			// Children of other properties are dropped, and an entry whose id is already present
			// replaces the earlier one.
			if (property == ADDRESSBOOK)
			{
				((SparseArrayCompat) oldValue).put(((AddressbookEntry) childValue).id, childValue);
			}
			return oldValue;
		}


		@Override
		public void writeValue(Property property, Object value, ElementWriter elementWriter, WriteContext context) throws IOException, WriteException
		{
			SparseArrayCompat addressbooks = (SparseArrayCompat) value;
			// SparseArrayCompat keeps its keys sorted, so entries are written in ascending id
			// order.
			for (int i = 0, count = addressbooks.size(); i < count; ++i)
			{
				elementWriter.writeChild(ADDRESSBOOK, addressbooks.valueAt(i), context);
			}
		}
	});

	/**
	 * One {@link AddressbookEntry}.
	 */
	final static Property ADDRESSBOOK = Property.create(QName.get("addressbook"), AddressbookEntry.ENTRY_ADAPTER, ADDRESSBOOKS);
}
