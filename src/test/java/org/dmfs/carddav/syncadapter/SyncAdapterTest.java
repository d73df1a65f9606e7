/*
 * Runs whole syncs against a radicale server started for each test: setUp creates an address book
 * holding three cards from SyncStart.CARDS and prepares the context, and each test creates an
 * account, calls SyncStart.sync one or more times, then checks the server export (serverCards) and
 * the dump of local raw contacts (SyncStart.rawContacts) by counting and searching substrings.
 * Edits made between syncs go through the content resolver, the way another app would make them,
 * so the next sync has phone-side changes to push or drop. The user-data pairs given to account
 * select read-only, strict read-only, conflict policy and strict TLS.
 */
package org.dmfs.carddav.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.dmfs.carddav.authenticator.AcceptCertificateActivity;
import org.dmfs.carddav.photosync.PhotoSyncService;
import org.dmfs.dav.FatalHttpException;
import org.dmfs.dav.RadicaleServer;
import org.dmfs.run.SyncStart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * A CardDAV account synced against radicale through doSync, as onPerformSync runs it behind its checks.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest
{
	/**
	 * The server and its address-book URL are built fresh in setUp, and card URLs are formed by
	 * appending the file name to mBook.
	 */
	private RadicaleServer mServer;
	private String mBook;
	private Context mContext;


	@Before
	public void setUp() throws Exception
	{
		mServer = RadicaleServer.start("ada", "secret");
		mBook = mServer.createAddressbook("contacts", "Contacts");
		// Uploads card0 to card2; card0 is the card the conflict tests later overwrite on the
		// server.
		for (int i = 0; i < 3; ++i)
		{
			mServer.put(mBook + "card" + i + ".vcf", SyncStart.CARDS[i]);
		}
		// The context returned here is the one every helper and sync call below works on.
		mContext = SyncStart.setUp();
	}


	@After
	public void tearDown() throws Exception
	{
		// Runs after every test, failed ones included, so no server outlives its test.
		mServer.stop();
	}


	/**
	 * The user data alternates key and value, as the callers pass it, for example "RO", "true".
	 */
	private Account account(String... userData) throws Exception
	{
		return SyncStart.createAccount(mContext, mServer.getUserUrl(), mServer.user, mServer.password, userData);
	}


	/**
	 * The cards on the server (a GET of the address book exports them all).
	 */
	private String serverCards() throws Exception
	{
		// A plain GET on the book URL with a preemptive Basic header, made from "user:password"
		// encoded as UTF-8 and then Base64.
		HttpURLConnection connection = (HttpURLConnection) new URL(mBook).openConnection();
		connection.setRequestProperty("Authorization",
			"Basic " + Base64.getEncoder().encodeToString((mServer.user + ":" + mServer.password).getBytes(StandardCharsets.UTF_8)));
		try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8"))
		{
			// The "\A" delimiter makes the whole stream a single token; an empty body has no
			// token, so "" is returned.
			return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		}
	}


	private static int count(String text, String part)
	{
		// The -1 limit keeps trailing empty strings, so an occurrence at the very end still
		// counts: "a,b," split on "," gives ["a", "b", ""], which is 3 pieces, so 2 occurrences;
		// Pattern.quote makes the part match literally.
		return text.split(Pattern.quote(part), -1).length - 1;
	}


	private long rawContactId(String displayName)
	{
		// Finds the raw contact through its structured-name row, whose data1 column holds the
		// display name, and fails with the name as the message when there is none.
		Cursor cursor = mContext.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID }, "mimetype=? AND data1=?",
			new String[] { StructuredName.CONTENT_ITEM_TYPE, displayName }, null);
		try
		{
			assertTrue(displayName, cursor.moveToFirst());
			return cursor.getLong(0);
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Changes Ada's e-mail address as the contacts app would.
	 */
	private void editLocally(String email)
	{
		ContentValues values = new ContentValues();
		values.put(Email.ADDRESS, email);
		// Exactly one row must change, so the contact needs exactly one e-mail row.
		assertEquals(1, mContext.getContentResolver().update(Data.CONTENT_URI, values, "raw_contact_id=? AND mimetype=?",
			new String[] { String.valueOf(rawContactId("Ada Lovelace")), Email.CONTENT_ITEM_TYPE }));
	}


	/**
	 * Adds a contact to the local address-book account as the contacts app would: given and family name, the provider makes the display name.
	 */
	private void addLocally(String displayName)
	{
		// Borrows the account name and type from the first stored raw contact, so this only works
		// after a sync has stored at least one contact.
		Cursor cursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE },
			null, null, null);
		assertTrue(cursor.moveToFirst());
		ContentValues raw = new ContentValues();
		raw.put(RawContacts.ACCOUNT_NAME, cursor.getString(0));
		raw.put(RawContacts.ACCOUNT_TYPE, cursor.getString(1));
		cursor.close();
		// The id of the new raw contact is the last path segment of the returned URI.
		Uri rawUri = mContext.getContentResolver().insert(RawContacts.CONTENT_URI, raw);
		ContentValues name = new ContentValues();
		name.put(Data.RAW_CONTACT_ID, Long.parseLong(rawUri.getLastPathSegment()));
		name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		// The display name must contain at least two space-separated words: "Charles Babbage"
		// gives the given name "Charles" and the family name "Babbage", and any words after the
		// second are dropped.
		name.put(StructuredName.GIVEN_NAME, displayName.split(" ")[0]);
		name.put(StructuredName.FAMILY_NAME, displayName.split(" ")[1]);
		mContext.getContentResolver().insert(Data.CONTENT_URI, name);
	}


	@Test
	public void serverCardsBecomeRawContactsWithTheirData() throws Exception
	{
		SyncStart.sync(mContext, account());

		String contacts = SyncStart.rawContacts(mContext);
		// One raw contact per server card, and the account label count shows that all three belong
		// to the synced account.
		assertEquals(contacts, 3, count(contacts, "raw contact "));
		assertTrue(contacts, contacts.contains("name: Ada Lovelace\n"));
		assertTrue(contacts, contacts.contains("email_v2: ada@example.org\n"));
		assertTrue(contacts, contacts.contains("phone_v2: +44 20 1234\n"));
		assertTrue(contacts, contacts.contains("name: Alan Turing\n"));
		assertTrue(contacts, contacts.contains("name: Grace Hopper\n"));
		assertTrue(contacts, contacts.contains("phone_v2: +1 202 555\n"));
		assertEquals(contacts, 3, count(contacts, "account=Contacts (ada) "));
	}


	@Test
	public void localChangesReachTheServerOnTheNextSync() throws Exception
	{
		Account account = account();
		SyncStart.sync(mContext, account);
		editLocally("ada@lovelace.org");
		addLocally("Charles Babbage");

		SyncStart.sync(mContext, account);

		String cards = serverCards();
		// Three original cards plus the added one make four, and the old address being gone shows
		// the edit replaced the card rather than duplicating it.
		assertEquals(cards, 4, count(cards, "BEGIN:VCARD"));
		assertTrue(cards, cards.contains("ada@lovelace.org"));
		assertFalse(cards, cards.contains("ada@example.org"));
		assertTrue(cards, cards.contains("Charles Babbage"));
		String contacts = SyncStart.rawContacts(mContext);
		// After the second sync, no raw contact is still marked dirty.
		assertEquals(contacts, 0, count(contacts, "dirty=1"));
	}


	@Test
	public void aBookOfMoreThanOneSyncSetArrivesWholeAfterTheSyncsTheAdapterAsksFor() throws Exception
	{
		// 95 cards, more than one sync set (SyncAdapter.MAX_SYNC_SET_SIZE: 80)
		for (int i = 3; i < 95; ++i)
		{
			// Generates cards 3 to 94, giving 95 cards together with the three from setUp.
			mServer.put(mBook + "card" + i + ".vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:c" + i + "\r\nFN:Card " + i + "\r\nN:" + i + ";Card;;;\r\nTEL:+1 555 " + i
				+ "\r\nEND:VCARD\r\n");
		}
		Account account = account();
		boolean synced = false;
		// The loop stops as soon as sync returns true and gives up after three runs; the
		// assertions then require all 95 contacts and a final true.
		for (int run = 0; run < 3 && !synced; ++run)
		{
			synced = SyncStart.sync(mContext, account);
		}

		String contacts = SyncStart.rawContacts(mContext);
		assertEquals(95, count(contacts, "raw contact "));
		assertTrue(synced);
	}


	/**
	 * Syncs an account with the given user data, edits and adds a contact on the phone, syncs again.
	 */
	private String syncLocalChanges(String... userData) throws Exception
	{
		Account account = account(userData);
		SyncStart.sync(mContext, account);
		editLocally("ada@lovelace.org");
		addLocally("Charles Babbage");
		SyncStart.sync(mContext, account);
		return serverCards();
	}


	@Test
	public void readOnlyAccountsKeepLocalChangesOffTheServer() throws Exception
	{
		// With RO set, the server keeps its three original cards and none of the phone's changes,
		// while the phone keeps its own edit.
		String cards = syncLocalChanges("RO", "true");

		assertEquals(cards, 3, count(cards, "BEGIN:VCARD"));
		assertTrue(cards, cards.contains("ada@example.org"));
		assertFalse(cards, cards.contains("Charles Babbage"));
		String contacts = SyncStart.rawContacts(mContext);
		assertTrue(contacts, contacts.contains("email_v2: ada@lovelace.org\n"));
	}


	@Test
	public void strictReadOnlyAccountsReplaceLocalChangesWithTheServerVersion() throws Exception
	{
		// Adding SRO also rewrites the local edit back to the server's address.
		String cards = syncLocalChanges("RO", "true", "SRO", "true");

		assertEquals(cards, 3, count(cards, "BEGIN:VCARD"));
		assertTrue(cards, cards.contains("ada@example.org"));
		assertFalse(cards, cards.contains("Charles Babbage"));
		String contacts = SyncStart.rawContacts(mContext);
		assertTrue(contacts, contacts.contains("email_v2: ada@example.org\n"));
	}


	/**
	 * Edits Ada's e-mail address on the phone and on the server between two syncs.
	 */
	private void syncConflict(String policy) throws Exception
	{
		// The policy reaches the sync as CONFLICTPOLICY user data, and both sides change the same
		// address before the second sync.
		Account account = account("CONFLICTPOLICY", policy);
		SyncStart.sync(mContext, account);
		editLocally("ada@phone.org");
		mServer.put(mBook + "card0.vcf", SyncStart.CARDS[0].replace("ada@example.org", "ada@server.org"));
		SyncStart.sync(mContext, account);
	}


	@Test
	public void aConflictGoesToTheServerUnderTheServerPolicy() throws Exception
	{
		// Under "server", the server's address is kept on the server and also replaces the
		// phone's.
		syncConflict("server");

		String cards = serverCards();
		String contacts = SyncStart.rawContacts(mContext);
		assertTrue(cards, cards.contains("ada@server.org"));
		assertTrue(contacts, contacts.contains("email_v2: ada@server.org\n"));
	}


	@Test
	public void aConflictGoesToThePhoneOtherwise() throws Exception
	{
		// Under any policy other than "server", the phone's address is uploaded and kept locally.
		syncConflict("local");

		String cards = serverCards();
		String contacts = SyncStart.rawContacts(mContext);
		assertTrue(cards, cards.contains("ada@phone.org"));
		assertTrue(contacts, contacts.contains("email_v2: ada@phone.org\n"));
	}


	@Test
	public void aSelfSignedServerSyncsByDefaultAndUnderStrictTlsOnceItsCertificateIsAccepted() throws Exception
	{
		// A second, TLS server on the loopback address; the account is created without user data,
		// so default TLS settings apply to the first sync.
		RadicaleServer tls = RadicaleServer.startTls("ada", "secret", "127.0.0.1");
		try
		{
			String book = tls.createAddressbook("contacts", "Contacts");
			tls.put(book + "card0.vcf", SyncStart.CARDS[0]);
			Account account = SyncStart.createAccount(mContext, tls.getUserUrl(), tls.user, tls.password);

			assertTrue(SyncStart.sync(mContext, account));
			String contacts = SyncStart.rawContacts(mContext);
			assertEquals(contacts, 1, count(contacts, "account=Contacts (ada) "));

			// A new server card, so the later successful sync shows up as a second contact.
			tls.put(book + "card1.vcf", SyncStart.CARDS[1]);
			// Turns on strict TLS for this account; the next sync must then throw
			// FatalHttpException, which carries the refused certificate.
			AccountManager.get(mContext).setUserData(account, "paranoid_tls", "true");
			FatalHttpException refused = null;
			try
			{
				SyncStart.sync(mContext, account);
			}
			catch (FatalHttpException e)
			{
				refused = e; // onPerformSync turns it into the ACCEPT_CERTIFICATE notification
			}
			assertNotNull("strict TLS took the self-signed certificate", refused);
			// The refused sync must store nothing new.
			assertFalse(SyncStart.rawContacts(mContext).contains("Alan Turing"));

			// Builds the intent AcceptCertificateActivity is launched with, holding the account
			// and the refused certificate; setup runs the activity through to resumed, so clicking
			// the accept button then works.
			Intent accept = new Intent("org.dmfs.carddav.authenticator.ACCEPT_CERTIFICATE").putExtra("org.dmfs.ACCOUNT", account).putExtra("org.dmfs.CERT",
				refused.getCertificate());
			Robolectric.buildActivity(AcceptCertificateActivity.class, accept).setup().get().findViewById(org.dmfs.carddav.lib.R.id.accept).performClick();
			// Once the certificate is accepted, the strict sync succeeds and brings in the second
			// card.
			assertTrue(SyncStart.sync(mContext, account));
			contacts = SyncStart.rawContacts(mContext);
			assertEquals(contacts, 2, count(contacts, "account=Contacts (ada) "));
			assertTrue(contacts, contacts.contains("name: Alan Turing\n"));
		}
		finally
		{
			tls.stop();
		}
	}


	@Test
	public void aPhotoToDownloadStartsThePhotoSync() throws Exception
	{
		// A card whose PHOTO points at a URL on the same server, giving the sync a photo to fetch.
		mServer.put(mBook + "photo.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:photo\r\nFN:Ida Photo\r\nN:Photo;Ida;;;\r\nPHOTO;VALUE=URI:" + mServer.getBaseUrl()
			+ "ida.jpg\r\nEND:VCARD\r\n");

		assertTrue(SyncStart.sync(mContext, account()));

		Intent started;
		// Drains the queue of started services until one targets PhotoSyncService or the queue is
		// empty; implicit intents have no component, hence the null check, and started stays null
		// if the service was never started.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
			&& !PhotoSyncService.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName()))
		{
		}
		assertNotNull("photo sync not started", started);
	}


	@Test
	public void onPerformSyncRefusesWithTheInvalidDeviceNotification() throws Exception
	{
		Account account = account();
		// Turns on bug_notifications in the default shared preferences file (package name plus
		// "_preferences", mode 0 being private).
		mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", 0).edit().putBoolean("bug_notifications", true).commit();

		// Goes through the bound sync service instead of SyncStart.sync, so the checks in
		// onPerformSync run; they must post this one notification and store no contacts.
		SyncStart.startSync(SyncStart.bind(mContext), account, ContactsContract.AUTHORITY);

		assertEquals("notification: Error: not syncing - invalid device\n", SyncStart.notifications(mContext));
		assertEquals("", SyncStart.rawContacts(mContext));
	}
}
