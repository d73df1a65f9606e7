/*
 * Tests VCardSource against a local CardDAV server that is seeded with three vCards before each
 * test and stopped after it. Each test builds a CardDavClient through client(token), wraps it in a
 * VCardSource and reads the cards through getEntities, keyed by href via cards(). Local contacts
 * are simulated: localEntries builds phone-side entities from a MatrixCursor of data rows, and
 * localContact wraps them in a dynamic proxy that records the href and ETag it is told. Writes are
 * checked after commit by reading back through a fresh client and a fresh source.
 */
package org.dmfs.vcardadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.MatrixCursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.android.authenticator.credentials.Credentials;
import org.dmfs.carddav.Config;
import org.dmfs.contacts.entity.EmailEntity;
import org.dmfs.contacts.entity.NameEntity;
import org.dmfs.contacts.entity.PhoneEntity;
import org.dmfs.contacts.entity.PostalAddressEntity;
import org.dmfs.contacts.entity.StructuredNameEntity;
import org.dmfs.dav.AccountAuthHeaderFactory;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.RadicaleServer;
import org.dmfs.dav.TrustStoreLoader;
import org.dmfs.dav.resources.CardDavAddressbookResource;
import org.dmfs.sync.SyncCallback;
import org.dmfs.sync.SyncNode;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncAddress;
import org.dmfs.sync.entities.contacts.SyncEmail;
import org.dmfs.sync.entities.contacts.SyncPhone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * {@link VCardSource} over a {@link CardDavClient} set up as {@code SyncAdapter.doSync} sets it up, against radicale: the cards as sync entries, a
 * card made from a local contact, updates and deletes with ETags, incremental listings.
 */
@RunWith(RobolectricTestRunner.class)
public class VCardSourceTest
{
	/**
	 * Robolectric's application context, used by Config, the trust store loader and the auth
	 * header factory.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private RadicaleServer server;
	/**
	 * The address book URL as createAddressbook returns it; every card href in these tests is this
	 * URL with the file name appended, e.g. url + "anna.vcf".
	 */
	private String url;


	/**
	 * Runs before each test, so each test starts from the same three cards no matter what an
	 * earlier test wrote or deleted.
	 */
	@Before
	public void setUp() throws Exception
	{
		// as the SyncAdapter's constructor does
		Config.setConfig(context);
		server = RadicaleServer.start("alice", "secret");
		url = server.createAddressbook("contacts", "Contacts");
		// Anna carries the cases the listing test checks: a CELL phone, a phone in property group
		// item1 whose X-ABLABEL gives its custom label, a WORK email and a HOME address.
		server.put(url + "anna.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:anna\r\nFN:Anna Ahn\r\nN:Ahn;Anna;;;\r\nTEL;TYPE=CELL:+49 170 1111\r\n"
			+ "item1.TEL:+49 30 2222\r\nitem1.X-ABLABEL:Boat\r\nEMAIL;TYPE=WORK:anna@example.org\r\n"
			+ "ADR;TYPE=HOME:;;Street 1;Town;;12345;Country\r\nEND:VCARD\r\n");
		server.put(url + "bert.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:bert\r\nFN:Bert\r\nN:Bert;;;;\r\nTEL;TYPE=HOME:+49 30 3333\r\nEND:VCARD\r\n");
		server.put(url + "carl.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:carl\r\nFN:Carl\r\nN:Carl;;;;\r\nEMAIL:carl@example.org\r\nEND:VCARD\r\n");
	}


	/**
	 * Runs after each test, failed ones included, so no server outlives its test.
	 */
	@After
	public void tearDown() throws Exception
	{
		server.stop();
	}


	/**
	 * A client as doSync sets it up for a two-way sync, after listing the address book from the given sync token.
	 */
	private CardDavClient client(String token) throws Exception
	{
		// The steps are order-dependent: connect must succeed before the auth scheme name is
		// known, and writes are allowed only after the address book is fetched.
		CardDavClient client = new CardDavClient(url);
		client.setKeyStore(new TrustStoreLoader(context).keyStore);
		client.setSslVerification(false);
		client.setCredentials(new Credentials(server.user, server.password), false);
		client.setUserAgent("CardDAV-Sync/{version}", new AccountAuthHeaderFactory(context));
		assertTrue(client.connect());
		if ("BASIC".equalsIgnoreCase(client.getAuthSchemeName()))
		{
			client.setPreemptiveAuthentication(true);
		}
		client.fetchAddressbook();
		client.allowWrites();
		// An empty token yields a full listing, where cards have status 5; a token from an earlier
		// listing yields only the changes since then.
		client.sync(token);
		return client;
	}


	/**
	 * Keys are the cards' sync types, which are their hrefs; the cast expects every listed entity
	 * to be this package's ContactEntity.
	 */
	private static Map<String, ContactEntity> cards(VCardSource source)
	{
		Map<String, ContactEntity> result = new HashMap<String, ContactEntity>();
		for (SyncEntity card : source.getEntities())
		{
			result.put(card.getSyncType(), (ContactEntity) card);
		}
		return result;
	}


	/**
	 * Keeps the card's entries of the given type in the order getEntities returns them.
	 */
	private static <T> List<T> entries(ContactEntity card, Class<T> type)
	{
		List<T> result = new ArrayList<T>();
		for (SyncEntity entry : card.getEntities())
		{
			if (type.isInstance(entry))
			{
				result.add(type.cast(entry));
			}
		}
		return result;
	}


	/**
	 * The entries of a local contact, read from data rows as the contacts side reads them.
	 */
	private static SyncEntity[] localEntries(String number) throws Exception
	{
		// Each entity constructor reads the row at the cursor's current position, so every
		// moveToNext below must come before the entity that reads it.
		MatrixCursor rows = new MatrixCursor(new String[] { "mimetype", "_id", "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8",
			"data9", "data10" });
		rows.addRow(new Object[] { StructuredName.CONTENT_ITEM_TYPE, 1, "Dora Dent", "Dora", "Dent", null, null, null, null, null, null, null });
		rows.addRow(new Object[] { Phone.CONTENT_ITEM_TYPE, 2, number, Phone.TYPE_MOBILE, null, null, null, null, null, null, null, null });
		// A custom-typed phone labelled in data3, the local counterpart of anna's item1 phone with
		// its X-ABLABEL.
		rows.addRow(new Object[] { Phone.CONTENT_ITEM_TYPE, 3, "+49 30 4444", Phone.TYPE_CUSTOM, "Boat", null, null, null, null, null, null, null });
		rows.addRow(new Object[] { Email.CONTENT_ITEM_TYPE, 4, "dora@example.org", Email.TYPE_HOME, null, null, null, null, null, null, null, null });
		// Android's postal columns: data4 street, data7 city, data9 postcode, data10 country.
		rows.addRow(new Object[] { StructuredPostal.CONTENT_ITEM_TYPE, 5, null, StructuredPostal.TYPE_WORK, null, "Lane 5", null, null, "City", null,
			"54321", "Land" });
		rows.moveToPosition(0);
		// The name row feeds both NameEntity and StructuredNameEntity, so five rows give six
		// entries; the upload test compares entry counts against this length.
		SyncEntity[] result = { new NameEntity(rows), new StructuredNameEntity(rows), null, null, null, null };
		rows.moveToNext();
		result[2] = new PhoneEntity(rows);
		rows.moveToNext();
		result[3] = new PhoneEntity(rows);
		rows.moveToNext();
		result[4] = new EmailEntity(rows);
		rows.moveToNext();
		result[5] = new PostalAddressEntity(rows);
		rows.close();
		return result;
	}


	/**
	 * A new local contact with the given entries and UID; it records the href and ETag it is told ({@link SyncNode#setSourceAndEtag}).
	 */
	private static org.dmfs.sync.entities.contacts.ContactEntity localContact(final SyncEntity[] entries, final String uid, final String href,
		final String[] told)
	{
		// The proxy answers getMemberArray, getAlternateId, getSyncType, isGroup and getStatus and
		// returns null for everything else, so a method with a primitive return type outside that
		// list would throw a NullPointerException on unboxing.
		return (org.dmfs.sync.entities.contacts.ContactEntity) Proxy.newProxyInstance(VCardSourceTest.class.getClassLoader(), new Class<?>[] {
			org.dmfs.sync.entities.contacts.ContactEntity.class, SyncNode.class }, new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				if ("setSourceAndEtag".equals(name))
				{
					// Records the href and ETag the source hands back after uploading, for the
					// test to compare with the server's copy.
					told[0] = (String) args[0];
					told[1] = (String) args[1];
				}
				// Without an href the contact reports status 2 (new), with one status 1
				// (unchanged): localContact(..., null, ...) is new, localContact(..., url +
				// "anna.vcf", ...) unchanged.
				return "getMemberArray".equals(name) ? entries : "getAlternateId".equals(name) ? uid : "getSyncType".equals(name) ? href
					: "isGroup".equals(name) ? Boolean.FALSE : "getStatus".equals(name) ? Integer.valueOf(href == null ? 2 : 1) : null;
			}
		});
	}


	@Test
	public void aFullListingYieldsTheCardsWithTheirPhonesEmailsAndAddresses() throws Exception
	{
		VCardSource source = new VCardSource(client(""));

		Map<String, ContactEntity> cards = cards(source);
		assertEquals(3, cards.size());
		// an initial listing can't tell which cards changed (status 5: the ETag decides) and can't report removals
		assertTrue(source.supportsMode(1));
		assertFalse(source.supportsMode(2));
		source.setItems(new ArrayList<SyncEntity>(cards.values()));

		ContactEntity anna = cards.get(url + "anna.vcf");
		assertEquals(5, anna.getStatus());
		assertFalse(anna.isGroup());
		assertEquals("anna", anna.getAlternateId());
		Map<String, SyncPhone> phones = new HashMap<String, SyncPhone>();
		for (SyncPhone phone : entries(anna, SyncPhone.class))
		{
			phones.put(phone.getNumber(), phone);
		}
		assertEquals(2, phones.size());
		// TYPE=CELL maps to TYPE_MOBILE.
		assertEquals(Phone.TYPE_MOBILE, phones.get("+49 170 1111").getTypeCode());
		// the X-ABLABEL of the property's group is its label
		assertEquals(Phone.TYPE_CUSTOM, phones.get("+49 30 2222").getTypeCode());
		assertEquals("Boat", phones.get("+49 30 2222").getCustomType());
		SyncEmail email = entries(anna, SyncEmail.class).get(0);
		assertEquals("anna@example.org", email.getAddress());
		assertEquals(Email.TYPE_WORK, email.getType());
		SyncAddress address = entries(anna, SyncAddress.class).get(0);
		// Boxed into Object so the int type can sit in one list with the strings.
		assertEquals(Arrays.asList("Street 1", "Town", "12345", "Country", StructuredPostal.TYPE_HOME), Arrays.<Object> asList(address.getStreet(),
			address.getLocality(), address.getPostalCode(), address.getCountry(), address.getType()));

		assertEquals("+49 30 3333", entries(cards.get(url + "bert.vcf"), SyncPhone.class).get(0).getNumber());
		assertEquals("carl@example.org", entries(cards.get(url + "carl.vcf"), SyncEmail.class).get(0).getAddress());
	}


	@Test
	public void aCardMadeFromALocalContactIsUploadedAndReadsBackEqual() throws Exception
	{
		VCardSource source = new VCardSource(client(""));
		source.getEntities();
		SyncEntity[] local = localEntries("+49 170 5555");
		String[] told = new String[2];

		// The proxy has no href, so it is a new contact; the card's file name comes from its UID,
		// giving url + "dora-uid.vcf".
		assertNotNull(source.addEntity(localContact(local, "dora-uid", null, told)));
		assertTrue(source.commit(new SyncCallback()));

		// the card is stored under its UID and the local contact learns its href and ETag
		assertEquals(url + "dora-uid.vcf", told[0]);
		// Read back through a new client so the check sees the server's copy, not the source's
		// state.
		ContactEntity dora = cards(new VCardSource(client(""))).get(told[0]);
		assertEquals(told[1], dora.getEtag());
		SyncEntity[] read = dora.getEntities();
		assertEquals("dora-uid", dora.getAlternateId());
		// All six local entries must be found on the read card and compare equal both ways.
		assertEquals(local.length, read.length);
		for (SyncEntity entry : local)
		{
			SyncEntity match = dora.findEntity(entry);
			assertNotNull(entry.getSyncType(), match);
			assertTrue(entry.getSyncType(), match.isSameValue(entry) && entry.isSameValue(match));
		}
	}


	@Test
	public void aChangedEntryUpdatesTheCardWithItsETag() throws Exception
	{
		VCardSource source = new VCardSource(client(""));
		ContactEntity anna = cards(source).get(url + "anna.vcf");
		// Saved to show that the update changes the card's ETag.
		String etag = anna.getEtag();
		SyncEntity newPhone = localEntries("+49 170 9999")[2];

		// as a nested sync of a changed local contact does it
		anna.removeEntity(anna.findEntity(entries(anna, SyncPhone.class).get(0)));
		anna.addEntity(newPhone);
		assertTrue(source.commit(new SyncCallback()));

		ContactEntity read = cards(new VCardSource(client(""))).get(url + "anna.vcf");
		// After commit the local card holds the ETag the server now reports.
		assertEquals(read.getEtag(), anna.getEtag());
		assertFalse(etag.equals(read.getEtag()));
		assertEquals(2, entries(read, SyncPhone.class).size());
		assertTrue(read.findEntity(newPhone).isSameValue(newPhone));

		// a card changed by someone else meanwhile is not overwritten
		server.put(url + "anna.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:anna\r\nFN:Anna\r\nEND:VCARD\r\n");
		anna.removeEntity(anna.findEntity(newPhone));
		try
		{
			source.commit(new SyncCallback());
			fail("update with a stale ETag succeeded");
		}
		catch (IOException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error 412"));
		}
	}


	@Test
	public void aRemovedEntryDeletesTheCard() throws Exception
	{
		VCardSource source = new VCardSource(client(""));
		// The deletion reaches the server only on commit.
		source.removeEntity(cards(source).get(url + "bert.vcf"));
		assertTrue(source.commit(new SyncCallback()));

		// radicale lists a deleted card as removed (status 4) also in an initial listing
		assertEquals(4, cards(new VCardSource(client(""))).get(url + "bert.vcf").getStatus());
		// An untouched card keeps status 5 in the same full listing.
		assertEquals(5, cards(new VCardSource(client(""))).get(url + "carl.vcf").getStatus());
	}


	@Test
	public void aListingWithTheTokenSeesOnlyTheChanges() throws Exception
	{
		CardDavClient first = client("");
		CardDavAddressbookResource book = first.fetchAddressbook();
		// The token marks the state with all three cards, before the changes below.
		String token = book.getSyncToken();

		server.put(url + "carl.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:carl\r\nFN:Carl\r\nN:Carl;;;;\r\nEMAIL:carl@example.net\r\nEND:VCARD\r\n");
		server.delete(url + "bert.vcf");

		VCardSource source = new VCardSource(client(token));
		Map<String, ContactEntity> cards = cards(source);
		// Only carl (changed) and bert (deleted) are listed; anna is absent.
		assertEquals(2, cards.size());
		// a changed card is modified (radicale reports changes like new cards; its ETag decides), a deleted one removed; unlisted cards are unchanged
		assertEquals(3, cards.get(url + "carl.vcf").getStatus());
		assertEquals(4, cards.get(url + "bert.vcf").getStatus());
		// With a token the source supports 0x12, which includes the mode 2 a full listing lacks.
		assertTrue(source.supportsMode(0x12));
		assertEquals("carl@example.net", entries(cards.get(url + "carl.vcf"), SyncEmail.class).get(0).getAddress());
		// A card left out of a token listing is found as unchanged, status 1.
		assertEquals(1, source.findEntity(localContact(new SyncEntity[0], "anna", url + "anna.vcf", new String[2])).getStatus());
	}
}
