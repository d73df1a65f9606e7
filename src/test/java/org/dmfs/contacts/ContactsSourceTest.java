/*
 * Drives ContactsSource, the phone side of a sync, against the contacts and pending-membership
 * providers registered in setUp. Cards built with ServerItems.card and item are added and
 * committed; the raw_contacts, data and groups tables are then queried directly, and the entries
 * are reloaded through a fresh source and compared with the cards. Every test loads a source's
 * entries with getEntities before finding, adding or committing. Later tests change the stored
 * rows either through the source, as the sync would, or through plain resolver writes, as another
 * app would, and then check the status the source reports.
 */
package org.dmfs.contacts;

import static org.dmfs.contacts.ServerItems.card;
import static org.dmfs.contacts.ServerItems.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.carddav.Config;
import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.providers.PendingMembershipProvider;
import org.dmfs.stubs.ContactsProviderStandIn;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.ContactEntity;
import org.dmfs.sync.entities.contacts.MemberData;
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
 * The phone side of a sync: server cards written into the contacts provider (stand-in) through {@link ContactsSource} and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSourceTest
{
	/**
	 * The account and the source URLs of the contact card and the group card that the tests store
	 * and look up.
	 */
	private static final Account ACCOUNT = new Account("ada@127.0.0.1", "org.dmfs.carddav.account");
	private static final String URL = "http://127.0.0.1:5232/ada/book/1.vcf";
	private static final String GROUP_URL = "http://127.0.0.1:5232/ada/book/friends.vcf";

	private Context mContext;
	private ContentResolver mResolver;


	@Before
	public void setUp()
	{
		mContext = RuntimeEnvironment.getApplication();
		mResolver = mContext.getContentResolver();
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(PendingMembershipProvider.class, mContext.getPackageName() + ".pendingmemberships");
		// as doSync does before a sync
		Config.setConfig(mContext);
		// Static state shared by all tests, so each setUp sets it again.
		SyncAdapter.groupType = "apple";
	}


	private ContactsSource source()
	{
		// Prepares the account and returns a new source with nothing loaded yet, built on a
		// ContactsManager and a helper for the same account.
		ContactsProviderHelper.prepareAccount(mContext, ACCOUNT.name, ACCOUNT.type);
		return new ContactsSource(new ContactsManager(mContext, ACCOUNT), new ContactsProviderHelper(mContext, ACCOUNT.name, ACCOUNT.type));
	}


	/**
	 * A contact card (first argument false) at URL with uid-1, the given name item, a display
	 * name, two phones, an e-mail and a postal address; each item is given its class, a string and
	 * method-name/value pairs.
	 */
	private static ContactEntity ada(String etag, SyncEntity name)
	{
		return card(false, URL, etag, "uid-1", name,
			item(SyncDisplayName.class, "org.dmfs.sync.entities.contacts.SyncDisplayName", "getDisplayName", "Ada Lovelace"),
			item(SyncPhone.class, "org.dmfs.sync.entities.contacts.SyncPhone:+44 20 7946 0000", "getNumber", "+44 20 7946 0000", "getTypeCode", Phone.TYPE_HOME),
			item(SyncPhone.class, "org.dmfs.sync.entities.contacts.SyncPhone:+44 7700 900000", "getNumber", "+44 7700 900000", "getTypeCode", Phone.TYPE_MOBILE),
			item(SyncEmail.class, "org.dmfs.sync.entities.contacts.SyncEmail:ada@example.org", "getAddress", "ada@example.org", "getType", Email.TYPE_WORK),
			item(SyncAddress.class,
				StringUtils.joinWithDelimiter(":", new String[] { "org.dmfs.sync.entities.contacts.SyncPostal", null, null, "12 St James's Square", "London", null, "SW1Y 4LB", "UK" }),
				"getStreet", "12 St James's Square", "getLocality", "London", "getPostalCode", "SW1Y 4LB", "getCountry", "UK", "getType", StructuredPostal.TYPE_HOME));
	}


	private static SyncEntity name(String given, String family)
	{
		return item(StructuredNameData.class, "org.dmfs.sync.entities.SyncStructuredName", "getGivenName", given, "getFamilyName", family);
	}


	private static ContactEntity friends()
	{
		return friends("g1", "Friends");
	}


	private static ContactEntity friends(String etag, String title)
	{
		// A group card (first argument true) whose one member, uid-1, is the uid of the card from
		// ada, so storing both yields a membership.
		return card(true, GROUP_URL, etag, "group-uid", item(SyncDisplayName.class, "org.dmfs.sync.entities.contacts.SyncDisplayName", "getDisplayName", title),
			item(MemberData.class, "org.dmfs.sync.entities.contacts.SyncMemberuid-1", "getUid", "uid-1"));
	}


	/**
	 * Writes the cards as a sync does: add them to the source and commit.
	 */
	private void store(ContactEntity... cards) throws Exception
	{
		ContactsSource source = source();
		source.getEntities();
		for (ContactEntity card : cards)
		{
			source.addEntity(card);
		}
		source.commit(new SyncOptions(true));
	}


	private List<String> column(String table, String column, String selection, String... args)
	{
		List<String> result = new ArrayList<String>();
		// The table name is appended to the contacts authority URI, and rows come back sorted by
		// the column.
		Cursor c = mResolver.query(ContactsContract.AUTHORITY_URI.buildUpon().appendPath(table).build(), new String[] { column }, selection, args, column);
		try
		{
			while (c.moveToNext())
			{
				result.add(c.getString(0));
			}
		}
		finally
		{
			c.close();
		}
		return result;
	}


	private Contact find(ContactsSource source, String url)
	{
		// the source loads its entries on the first getEntities, as the sync does
		source.getEntities();
		// Looks the entry up through an item holding only the URL; the result is null when nothing
		// matches.
		return (Contact) source.findEntity(item(ContactEntity.class, url));
	}


	/**
	 * Whether the stored contact and each of its items equal the card's.
	 */
	private static boolean unchanged(Contact contact, ContactEntity card)
	{
		// Starts from the contact's own comparison and ANDs in each item of the card, which must
		// be found and equal; stored items that the card lacks are not checked.
		boolean same = contact.isSameValue(card);
		for (SyncEntity item : card.getMemberArray())
		{
			SyncEntity stored = contact.findEntity(item);
			same &= stored != null && stored.isSameValue(item);
		}
		return same;
	}


	@Test
	public void testServerContactIsStoredAndReadBackUnchanged() throws Exception
	{
		store(ada("e1", name("Ada", "Lovelace")), friends());

		// SOURCE_ID holds the card URL as URL-safe Base64 with no line wraps, so the query encodes
		// the URL the same way.
		List<String> ids = column("raw_contacts", RawContacts._ID, RawContacts.SOURCE_ID + "=?",
			Base64.encodeToString(URL.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
		assertEquals(1, ids.size());
		String id = ids.get(0);
		assertEquals("[uid-1]", column("raw_contacts", RawContacts.SYNC2, RawContacts._ID + "=?", id).toString());
		assertEquals("[+44 20 7946 0000, +44 7700 900000]", column("data", Phone.NUMBER, Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE + "=?", id, Phone.CONTENT_ITEM_TYPE)
			.toString());
		assertEquals("[ada@example.org]", column("data", Email.ADDRESS, Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE + "=?", id, Email.CONTENT_ITEM_TYPE).toString());
		assertEquals("[12 St James's Square]",
			column("data", StructuredPostal.STREET, Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE + "=?", id, StructuredPostal.CONTENT_ITEM_TYPE).toString());
		assertEquals("[Ada Lovelace]", column("data", StructuredName.DISPLAY_NAME, Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE + "=?", id, StructuredName.CONTENT_ITEM_TYPE)
			.toString());
		// the group and the membership of the contact in it
		List<String> groups = column("groups", Groups._ID, Groups.TITLE + "=?", "Friends");
		assertEquals(1, groups.size());
		// The contact's membership row must point at the Friends group id found just above.
		assertEquals(groups, column("data", GroupMembership.GROUP_ROW_ID, Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE + "=?", id, GroupMembership.CONTENT_ITEM_TYPE));

		// read back, the contact equals the card: no change
		ContactsSource source = source();
		// Two entries are read back: the contact and the group.
		assertEquals(2, source.getEntities().length);
		Contact contact = find(source, URL);
		// Right after storing, the contact and the group both report status 1.
		assertEquals(1, contact.getStatus());
		assertTrue(unchanged(contact, ada("e1", name("Ada", "Lovelace"))));
		assertEquals(1, ((Group) source.findEntity(item(ContactEntity.class, GROUP_URL))).getStatus());
	}


	@Test
	public void testServerChangeOfAStoredGroupIsWritten() throws Exception
	{
		store(ada("e1", name("Ada", "Lovelace")), friends());

		// the sync copies the changed card onto the stored group
		ContactsSource source = source();
		source.getEntities();
		// The stored group is found through the old card and given the new etag and title; only
		// commit writes them.
		source.findEntity(friends()).copyFrom(friends("g2", "Best friends"));
		source.commit(new SyncOptions(true));

		assertEquals("[Best friends]", column("groups", Groups.TITLE, null).toString());
		assertEquals("[g2]", column("groups", Groups.SYNC1, null).toString());
	}


	@Test
	public void testMemberRemovedOnTheServerLosesItsMembership() throws Exception
	{
		store(ada("e1", name("Ada", "Lovelace")), friends());
		assertEquals(1, column("data", Data._ID, Data.MIMETYPE + "=?", GroupMembership.CONTENT_ITEM_TYPE).size());

		// the sync removes the member from the stored group
		ContactsSource source = source();
		source.getEntities();
		Group group = (Group) source.findEntity(friends());
		// Index 1 of the group card is the member item; index 0 is its display name.
		SyncEntity member = group.findEntity(friends().getMemberArray()[1]);
		group.removeEntity(member);
		source.commit(new SyncOptions(true));

		assertEquals("[]", column("data", Data._ID, Data.MIMETYPE + "=?", GroupMembership.CONTENT_ITEM_TYPE).toString());
	}


	@Test
	public void testLocalEditIsSeenAsChanged() throws Exception
	{
		store(ada("e1", name("Ada", "Lovelace")));
		// the user edits a phone number: a write of another app than the sync adapter
		ContentValues values = new ContentValues();
		values.put(Phone.NUMBER, "+44 20 7946 0001");
		assertEquals(1, mResolver.update(Data.CONTENT_URI, values, Phone.NUMBER + "=?", new String[] { "+44 20 7946 0000" }));

		assertEquals("[1]", column("raw_contacts", RawContacts.DIRTY, null).toString());
		Contact contact = find(source(), URL);
		// After the local edit, the contact reports status 3 instead of 1, and it no longer equals
		// the card.
		assertEquals(3, contact.getStatus());
		assertFalse(unchanged(contact, ada("e1", name("Ada", "Lovelace"))));
	}


	@Test
	public void testLocalDeleteIsSeenAsRemoved() throws Exception
	{
		store(ada("e1", name("Ada", "Lovelace")));
		// A delete without the sync-adapter parameters; the source must still return the contact,
		// now with status 4.
		assertEquals(1, mResolver.delete(RawContacts.CONTENT_URI, null, null));

		Contact contact = find(source(), URL);
		assertNotNull(contact);
		assertEquals(4, contact.getStatus());
	}


	@Test
	public void testServerDeletionRemovesTheLocalContact() throws Exception
	{
		store(ada("e1", name("Ada", "Lovelace")));

		ContactsSource source = source();
		// A removal through the source and a commit must delete the raw contact and every data
		// row.
		source.removeEntity(find(source, URL));
		source.commit(new SyncOptions(true));

		assertEquals("[]", column("raw_contacts", RawContacts._ID, null).toString());
		assertEquals("[]", column("data", Data._ID, null).toString());
	}


	@Test
	public void testContactWithEmptyNameOrNoPhoneRoundTrips() throws Exception
	{
		// One card has an empty given name and family name; the other has no phones, and its
		// e-mail item carries no type.
		ContactEntity noName = ada("e2", name("", ""));
		ContactEntity noPhone = card(false, "http://127.0.0.1:5232/ada/book/2.vcf", "e3", "uid-2", name("Charles", "Babbage"),
			item(SyncEmail.class, "org.dmfs.sync.entities.contacts.SyncEmail:charles@example.org", "getAddress", "charles@example.org"));
		store(noName, noPhone);

		ContactsSource source = source();
		assertTrue(unchanged(find(source, URL), ada("e2", name("", ""))));
		assertTrue(unchanged(find(source, "http://127.0.0.1:5232/ada/book/2.vcf"), noPhone));
	}
}
