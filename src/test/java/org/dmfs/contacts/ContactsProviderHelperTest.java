/*
 * Exercises ContactsProviderHelper and GroupEditor against the contacts provider and the
 * pending-memberships provider that setUp registers with Robolectric. Groups built through an
 * editor from the helper reach the provider only on flush. Members whose raw contact, matched by
 * the uid in SYNC2, does not exist yet are kept as pending rows, and a later flush turns them into
 * membership data rows. setGroupType is checked to type a group of the named account and clear its
 * SYSTEM_ID, while a group of another account is left untyped.
 */
package org.dmfs.contacts;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.contacts.providers.PendingMembershipContract;
import org.dmfs.contacts.providers.PendingMembershipProvider;
import org.dmfs.stubs.ContactsProviderStandIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * Groups of an account: memberships that wait in the pending-memberships provider until their contact is stored, and the group type of untyped
 * groups.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsProviderHelperTest
{
	/**
	 * The account that all the tests write to; the last test also uses a second account name with
	 * the same type.
	 */
	private static final String NAME = "ada@127.0.0.1";
	private static final String TYPE = "org.dmfs.carddav.account";

	private Context mContext;
	private ContentResolver mResolver;


	@Before
	public void setUp()
	{
		mContext = RuntimeEnvironment.getApplication();
		mResolver = mContext.getContentResolver();
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		// The pending-memberships provider is reached under the package name plus
		// ".pendingmemberships".
		Robolectric.setupContentProvider(PendingMembershipProvider.class, mContext.getPackageName() + ".pendingmemberships");
	}


	/**
	 * Adds the account name and type and CALLER_IS_SYNCADAPTER=true as query parameters, so the
	 * write is attributed to that account and made as a sync adapter.
	 */
	private static Uri asSyncAdapter(Uri uri, String name, String type)
	{
		return uri.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, name).appendQueryParameter(RawContacts.ACCOUNT_TYPE, type)
			.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}


	/**
	 * Stores the uid in SYNC2, which is where group members are matched; the raw contact id is
	 * read from the returned URI.
	 */
	private long insertRawContact(String uid)
	{
		ContentValues values = new ContentValues();
		values.put(RawContacts.SYNC2, uid);
		return Long.parseLong(mResolver.insert(asSyncAdapter(RawContacts.CONTENT_URI, NAME, TYPE), values).getLastPathSegment());
	}


	/**
	 * The column may be an SQL expression, and rows are sorted by it so the resulting lists
	 * compare in a fixed order.
	 */
	private List<String> column(Uri uri, String column, String selection, String... args)
	{
		List<String> result = new ArrayList<String>();
		Cursor c = mResolver.query(uri, new String[] { column }, selection, args, column);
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


	private List<String> memberships()
	{
		// Uses SQL || to join raw contact id, group row id and SYNC4 into one string per
		// membership, such as "5:2:uid-1".
		return column(Data.CONTENT_URI, Data.RAW_CONTACT_ID + "||':'||" + GroupMembership.GROUP_ROW_ID + "||':'||" + Data.SYNC4, Data.MIMETYPE + "=?",
			GroupMembership.CONTENT_ITEM_TYPE);
	}


	@Test
	public void testMembersBecomeMembershipsOnceTheirContactExists() throws Exception
	{
		long ada = insertRawContact("uid-1");
		ContactsProviderHelper.prepareAccount(mContext, NAME, TYPE);
		ContactsProviderHelper helper = new ContactsProviderHelper(mContext, NAME, TYPE);
		GroupEditor editor = helper.newGroup();
		// As the assertions below show, the second argument ends up in the group's SYNC1 and the
		// fourth in its SYNC3.
		editor.insert("http://127.0.0.1:5232/ada/book/friends.vcf", "g1", "group-uid", "apple");
		editor.setDisplayName("Friends");
		editor.addMember("uid-1");
		editor.addMember("uid-2");
		// Until this flush, nothing written through the editor is in the provider.
		helper.flush();

		String group = column(Groups.CONTENT_URI, Groups._ID, Groups.TITLE + "=?", "Friends").get(0);
		assertEquals("[apple]", column(Groups.CONTENT_URI, Groups.SYNC3, null).toString());
		assertEquals("[" + ada + ":" + group + ":uid-1]", memberships().toString());
		// the second member has no contact yet: it waits
		Uri pending = PendingMembershipContract.getUriProvider(mContext).getUri("pending_memberships");
		// Only uid-2, which has no raw contact yet, waits in the pending table.
		assertEquals("[uid-2]", column(pending, "contact_uid", null).toString());

		// once the contact is stored, the next flush makes it a member
		long charles = insertRawContact("uid-2");
		// A fresh helper's flush finds the newly stored contact and resolves its pending
		// membership.
		new ContactsProviderHelper(mContext, NAME, TYPE).flush();
		assertEquals("[" + ada + ":" + group + ":uid-1, " + charles + ":" + group + ":uid-2]", memberships().toString());
		assertEquals("[]", column(pending, "contact_uid", null).toString());
	}


	@Test
	public void testAGroupEditedBySourceIsTheOneUpdatedAndRenamed() throws Exception
	{
		ContactsProviderHelper.prepareAccount(mContext, NAME, TYPE);
		ContactsProviderHelper helper = new ContactsProviderHelper(mContext, NAME, TYPE);
		// Both groups get the same etag "g1", so only their source URLs tell them apart.
		for (String name : new String[] { "Family", "Friends" })
		{
			GroupEditor editor = helper.newGroup();
			editor.insert("http://127.0.0.1:5232/ada/book/" + name + ".vcf", "g1", null, null);
			editor.setDisplayName(name);
		}
		helper.flush();

		// A new helper reads the stored groups, and getGroupBySource must pick the group with that
		// URL.
		helper = new ContactsProviderHelper(mContext, NAME, TYPE);
		GroupEditor editor = helper.getGroupBySource("http://127.0.0.1:5232/ada/book/Friends.vcf");
		// Only the second argument, the new etag "g2", is set; the check below shows Family
		// keeping "g1".
		editor.update(null, "g2", null);
		editor.setDisplayName("Best friends");
		helper.flush();

		// Sorting by the joined expression puts "Best friends:g2" before "Family:g1".
		assertEquals("[Best friends:g2, Family:g1]", column(Groups.CONTENT_URI, Groups.TITLE + "||':'||" + Groups.SYNC1, null).toString());
	}


	@Test
	public void testSetGroupTypeTypesTheUntypedGroupsOfTheAccount()
	{
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, "Family");
		// The same values are reused for a group of another account, with only the title changed.
		values.put(Groups.SYSTEM_ID, "Contacts");
		mResolver.insert(asSyncAdapter(Groups.CONTENT_URI, NAME, TYPE), values);
		values.put(Groups.TITLE, "Work");
		mResolver.insert(asSyncAdapter(Groups.CONTENT_URI, "bob@127.0.0.1", TYPE), values);

		ContactsProviderHelper.setGroupType(mResolver, "apple", TYPE, NAME);

		assertEquals("[apple]", column(Groups.CONTENT_URI, Groups.SYNC3, Groups.TITLE + "=?", "Family").toString());
		// String.valueOf prints a list holding a single null as "[null]", so these check that the
		// column is empty.
		assertEquals("[null]", String.valueOf(column(Groups.CONTENT_URI, Groups.SYSTEM_ID, Groups.TITLE + "=?", "Family")));
		assertEquals("[null]", String.valueOf(column(Groups.CONTENT_URI, Groups.SYNC3, Groups.TITLE + "=?", "Work")));
	}
}
