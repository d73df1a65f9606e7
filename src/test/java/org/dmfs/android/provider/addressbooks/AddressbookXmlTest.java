/*
 * Writes two AddressbookEntry objects, kept in a SparseArrayCompat by id, with XmlObjectSerializer
 * and reads them back with a namespace-aware pull parser, both under AddressbookXml.ADDRESSBOOKS.
 * One entry is built from account values and has a local account; the other is built directly with
 * no local account and id 7. The checks cover the ids, both accounts, a name with an ampersand, an
 * integer value, and the private account-type key found after the read.
 */
package org.dmfs.android.provider.addressbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.pull.XmlObjectPull;
import org.dmfs.xml.serializer.XmlObjectSerializer;
import org.dmfs.xml.writer.WriteContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import android.accounts.Account;
import android.content.ContentValues;
import android.support.v4.util.SparseArrayCompat;


/**
 * The addressbooks file, written and read the way AddressbookProvider saves and loads it.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressbookXmlTest
{

	@Test
	public void addressbooksSurviveWriteAndRead() throws Exception
	{
		Account master = new Account("user", "org.dmfs.carddav.account");
		ContentValues values = new ContentValues();
		values.put("_id", "4");
		values.put("account_name", master.name);
		values.put("account_type", master.type);
		values.put("name", "Work & Home");
		values.put("synced", 1);
		// fromAccountValues takes the id from the string "4"; after the read, its values also hold
		// the local account's type under __private_addressbook_account_type.
		AddressbookEntry synced = AddressbookEntry.fromAccountValues(new Account("Work & Home (user)", "org.dmfs.carddav.addressbook"), values);
		ContentValues values2 = new ContentValues();
		values2.put("account_name", master.name);
		values2.put("account_type", master.type);
		values2.put("name", "Other");
		// No local account, master as the address-book account, id 7; values2 has no _id, so the
		// id comes only from the constructor.
		AddressbookEntry unsynced = new AddressbookEntry(null, master, 7, values2);
		SparseArrayCompat addressbooks = new SparseArrayCompat();
		// Keyed by each entry's id field, so reading back by 4 and 7 shows that the ids survived.
		addressbooks.put(synced.id, synced);
		addressbooks.put(unsynced.id, unsynced);

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		WriteContext serializerContext = new WriteContext();
		XmlObjectSerializer serializer = new XmlObjectSerializer();
		serializer.setOutput(serializerContext, os, "UTF-8");
		// Written as UTF-8 bytes; the parser below is given the same encoding explicitly.
		serializer.serialize(serializerContext, AddressbookXml.ADDRESSBOOKS, addressbooks);

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new ByteArrayInputStream(os.toByteArray()), "UTF-8");
		SparseArrayCompat read = (SparseArrayCompat) new XmlObjectPull(xpp).pull(AddressbookXml.ADDRESSBOOKS, null, new ParseContext());

		assertEquals(2, read.size());
		AddressbookEntry readSynced = (AddressbookEntry) read.get(4);
		assertEquals(synced.localAccount, readSynced.localAccount);
		assertEquals(master, readSynced.addressbookAccount);
		// The & must be escaped on write and restored on read, so the name comes back unchanged.
		assertEquals("Work & Home", readSynced.values.getAsString("name"));
		// Checked as an Integer, so synced keeps its numeric type through the file.
		assertEquals(Integer.valueOf(1), readSynced.values.getAsInteger("synced"));
		assertEquals("org.dmfs.carddav.addressbook", readSynced.values.getAsString("__private_addressbook_account_type"));
		AddressbookEntry readUnsynced = (AddressbookEntry) read.get(7);
		// A missing local account must stay null after the read.
		assertNull(readUnsynced.localAccount);
		assertEquals("Other", readUnsynced.values.getAsString("name"));
	}
}
