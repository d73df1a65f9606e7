/*
 * Checks that a server contact's items survive a round trip through the contacts provider: each
 * item becomes a data row of a new raw contact, and reading the rows back gives entities that
 * match the items. The provider class is registered under the contacts authority before each test.
 * `write` offers every item to every entity class through its `SyncEntity` constructor, queues the
 * accepted ones in a `ContactEditor` batch and runs the batch. `read` offers every data row of
 * that raw contact to the same classes through their `Cursor` constructor. `find` then pairs
 * stored entities with items by `isSameKind`, so the tests can compare values.
 */
package org.dmfs.contacts;

import static org.dmfs.contacts.ServerItems.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.contacts.entity.DataEntity;
import org.dmfs.contacts.entity.EmailEntity;
import org.dmfs.contacts.entity.NameEntity;
import org.dmfs.contacts.entity.PhoneEntity;
import org.dmfs.contacts.entity.PostalAddressEntity;
import org.dmfs.contacts.entity.StructuredNameEntity;
import org.dmfs.stubs.ContactsProviderStandIn;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.StructuredNameData;
import org.dmfs.sync.entities.contacts.SyncAddress;
import org.dmfs.sync.entities.contacts.SyncDisplayName;
import org.dmfs.sync.entities.contacts.SyncEmail;
import org.dmfs.sync.entities.contacts.SyncPhone;
import org.dmfs.utils.StringUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The data entities: a server contact's items written as data rows of a new raw contact through {@link ContactEditor}, and read back from the rows
 * equal to the items.
 */
@RunWith(RobolectricTestRunner.class)
public class DataEntityTest
{
	/**
	 * Every raw contact written here is filed under this account.
	 */
	private static final Account ACCOUNT = new Account("ada@127.0.0.1", "org.dmfs.carddav.account");

	/**
	 * `write` and `read` both try these classes on each item or row, and keep every class that
	 * accepts it. The count of 6 in the first test holds only if each row is accepted by exactly
	 * one class.
	 */
	private static final Class<?>[] ENTITIES = { StructuredNameEntity.class, NameEntity.class, PhoneEntity.class, EmailEntity.class, PostalAddressEntity.class };

	private Context mContext;


	@Before
	public void setUp()
	{
		mContext = RuntimeEnvironment.getApplication();
		// Registered before each test so the application's content resolver sends contacts queries
		// to this provider.
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
	}


	/**
	 * Builds six items: name, display name, two phones, email and postal address. The home phone's
	 * sync type includes its number, so a different `homePhone` gives a phone of another kind. The
	 * name's sync type is fixed, so a different `given` keeps the kind and changes only the value.
	 */
	private static SyncEntity[] ada(String given, String homePhone)
	{
		return new SyncEntity[] {
			item(StructuredNameData.class, "org.dmfs.sync.entities.SyncStructuredName", "getGivenName", given, "getFamilyName", "Lovelace"),
			item(SyncDisplayName.class, "org.dmfs.sync.entities.contacts.SyncDisplayName", "getDisplayName", given + " Lovelace"),
			item(SyncPhone.class, "org.dmfs.sync.entities.contacts.SyncPhone:" + homePhone, "getNumber", homePhone, "getTypeCode", Phone.TYPE_HOME),
			item(SyncPhone.class, "org.dmfs.sync.entities.contacts.SyncPhone:+44 7700 900000", "getNumber", "+44 7700 900000", "getTypeCode", Phone.TYPE_MOBILE),
			item(SyncEmail.class, "org.dmfs.sync.entities.contacts.SyncEmail:ada@example.org", "getAddress", "ada@example.org", "getType", Email.TYPE_WORK),
			item(SyncAddress.class, StringUtils.joinWithDelimiter(":", new String[] { "org.dmfs.sync.entities.contacts.SyncPostal", null, null, "12 St James's Square", "London", null,
				"SW1Y 4LB", "UK" }), "getStreet", "12 St James's Square", "getLocality", "London", "getPostalCode", "SW1Y 4LB", "getCountry", "UK", "getType",
				StructuredPostal.TYPE_HOME) };
	}


	/**
	 * Writes the items as a new raw contact and returns its id.
	 */
	private long write(SyncEntity[] items) throws Exception
	{
		// The editor only queues operations here. Nothing reaches the provider until `execute`.
		BatchOperations batch = new BatchOperations(mContext.getContentResolver(), ContactsContract.AUTHORITY);
		ContactEditor editor = new ContactEditor(ACCOUNT, batch);
		// The raw contact insert is the batch's first operation, which is why `getResultId(0)`
		// returns its id.
		editor.insertRawContact("http://127.0.0.1:5232/ada/book/1.vcf", "e1", "uid-1", true);
		for (SyncEntity item : items)
		{
			for (Class<?> entity : ENTITIES)
			{
				// A class that rejects the item throws inside its constructor, and reflection
				// wraps that as `InvocationTargetException`. Any other reflection failure, such as
				// a missing constructor, fails the test.
				try
				{
					((DataEntity) entity.getConstructor(SyncEntity.class).newInstance(item)).writeTo(editor);
				}
				catch (java.lang.reflect.InvocationTargetException e)
				{
					// not an item of this entity
				}
			}
		}
		assertTrue(batch.execute());
		return batch.getResultId(0);
	}


	/**
	 * Reads the data rows of a raw contact as the entities that accept them.
	 */
	private List<SyncEntity> read(long rawContactId) throws Exception
	{
		List<SyncEntity> result = new ArrayList<SyncEntity>();
		// Fetches all columns of every data row that belongs to the raw contact.
		Cursor c = mContext.getContentResolver().query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?", new String[] { Long.toString(rawContactId) }, null);
		try
		{
			while (c.moveToNext())
			{
				for (Class<?> entity : ENTITIES)
				{
					try
					{
						// Each class is built from the cursor's current row, so the cursor must
						// not move during this loop.
						result.add((SyncEntity) entity.getConstructor(Cursor.class).newInstance(c));
					}
					catch (java.lang.reflect.InvocationTargetException e)
					{
						// not a row of this entity
					}
				}
			}
		}
		finally
		{
			c.close();
		}
		return result;
	}


	/**
	 * Returns the first stored entity whose `isSameKind` accepts the item, or `null` if none does.
	 * The stored entity's own implementation makes the decision.
	 */
	private static SyncEntity find(List<SyncEntity> stored, SyncEntity item)
	{
		for (SyncEntity entity : stored)
		{
			if (entity.isSameKind(item))
			{
				return entity;
			}
		}
		return null;
	}


	@Test
	public void testItemsAreWrittenAsRowsAndReadBackEqual() throws Exception
	{
		long id = write(ada("Ada", "+44 20 7946 0000"));
		List<SyncEntity> stored = read(id);

		assertEquals(6, stored.size());
		for (SyncEntity item : ada("Ada", "+44 20 7946 0000"))
		{
			// The sync type is the failure message, so a mismatch names the item. If no row
			// matched, `find` returns `null` and this line throws a `NullPointerException`
			// instead.
			assertTrue(item.getSyncType(), find(stored, item).isSameValue(item));
		}
		// another number is another phone, another given name is the same name with other content
		assertEquals(null, find(stored, ada("Ada", "+44 20 7946 0001")[2]));
		assertFalse(find(stored, ada("Augusta", "+44 20 7946 0000")[0]).isSameValue(ada("Augusta", "+44 20 7946 0000")[0]));
	}


	@Test
	public void testARawContactUpdatedBySourceIsWrittenButLendsNoIdToDataRows() throws Exception
	{
		long id = write(ada("Ada", "+44 20 7946 0000"));
		BatchOperations batch = new BatchOperations(mContext.getContentResolver(), ContactsContract.AUTHORITY);
		// This editor is built from the source URL and queues no insert, so the batch holds no raw
		// contact id.
		ContactEditor editor = new ContactEditor(ACCOUNT, "http://127.0.0.1:5232/ada/book/1.vcf", batch);
		editor.updateRawContact(null, "e2", true);
		try
		{
			editor.newDataInsert();
			fail("a data row with no raw contact id");
		}
		catch (IOException e)
		{
			// an update's result is a count, not an id
		}
		// The update still runs even though `newDataInsert` failed.
		assertTrue(batch.execute());

		Cursor c = mContext.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts.SYNC1 }, RawContacts._ID + "=?",
			new String[] { Long.toString(id) }, null);
		try
		{
			assertTrue(c.moveToFirst());
			// Shows that the ETag passed to `updateRawContact` ended up in `SYNC1` of the raw
			// contact that `write` created.
			assertEquals("e2", c.getString(0));
		}
		finally
		{
			c.close();
		}
	}


	@Test
	public void testARowChangedLocallyDiffers() throws Exception
	{
		long id = write(ada("Ada", "+44 20 7946 0000"));
		ContentValues values = new ContentValues();
		values.put(Phone.TYPE, Phone.TYPE_WORK);
		// Changes the home phone's type from home to work directly in the provider, without going
		// through the editor.
		mContext.getContentResolver().update(Data.CONTENT_URI, values, Phone.NUMBER + "=?", new String[] { "+44 20 7946 0000" });

		SyncEntity phone = ada("Ada", "+44 20 7946 0000")[2];
		SyncEntity stored = find(read(id), phone);
		// The kind still matches because the phone's sync type depends only on its number. The
		// value differs because of the type.
		assertTrue(stored.isSameKind(phone));
		assertFalse(stored.isSameValue(phone));
	}
}
