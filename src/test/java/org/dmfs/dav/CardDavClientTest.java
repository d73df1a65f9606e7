/*
 * Runs `CardDavClient` against a real radicale process started fresh for each test. Each server
 * has two address books, with three cards in "contacts". `client` sets up a client with a timeout,
 * user agent, key store, SSL verification and credentials. The tests cover address book discovery,
 * address book properties and their parcel round trip, initial and incremental sync, fetching
 * cards, ETag-guarded create and update, deletes, rejected sync tokens, wrong passwords,
 * preemptive auth, certificate trust and host name checks. Tests that need https start a second,
 * TLS-enabled server and stop it themselves.
 */
package org.dmfs.dav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.credentials.Credentials;
import org.dmfs.dav.acl.PrivilegeNames;
import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.dav.report.ReportNames;
import org.dmfs.dav.resources.CardDavAddressbookResource;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.utils.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.os.Parcel;


/**
 * {@link CardDavClient} against radicale, configured the way the sync adapter does it.
 */
@RunWith(RobolectricTestRunner.class)
public class CardDavClientTest
{
	/**
	 * `AccountAuthHeaderFactory` and `TrustStoreLoader` need this Robolectric application context.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private RadicaleServer server;
	/**
	 * URL of the "contacts" address book, ending with a slash.
	 */
	private String contactsUrl;


	private static String card(String uid, String name)
	{
		// A minimal vCard 3.0 with CRLF line endings. `N` carries the name as the family name,
		// followed by four empty components.
		return "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:" + uid + "\r\nFN:" + name + "\r\nN:" + name + ";;;;\r\nEND:VCARD\r\n";
	}


	@Before
	public void setUp() throws Exception
	{
		// Runs before any test builds or parses a `VCard`.
		VCard.register();
		server = RadicaleServer.start("alice", "secret");
		contactsUrl = server.createAddressbook("contacts", "Contacts");
		server.createAddressbook("work", "Work");
		for (String name : new String[] { "Anna", "Bert", "Carl" })
		{
			// Each card is stored under its lowercase name. For example, "Anna" becomes `anna.vcf`
			// with UID `anna`.
			server.put(contactsUrl + name.toLowerCase() + ".vcf", card(name.toLowerCase(), name));
		}
	}


	@After
	public void tearDown() throws Exception
	{
		// Stopping also deletes radicale's storage, so no card or sync token carries over to the
		// next test.
		server.stop();
	}


	/**
	 * `preemptive` decides whether the first request is already signed, as the preemptive-auth
	 * test checks.
	 */
	private CardDavClient client(String url, String password, boolean preemptive)
	{
		CardDavClient client = new CardDavClient(url);
		client.setSocketTimeout(30);
		client.setUserAgent("CardDAV-Sync/{version}", new AccountAuthHeaderFactory(context));
		client.setKeyStore(new TrustStoreLoader(context).keyStore);
		client.setSslVerification(true);
		client.setCredentials(new Credentials(server.user, password), preemptive);
		return client;
	}


	@Test
	public void findAddressbooksOnTheAccountUrlFindsBothBooks() throws Exception
	{
		CardDavClient client = client(server.getUserUrl(), server.password, false);

		// `findAddressbooks` is given only the raw path of the user URL. It answers with full URLs
		// mapped to display names.
		Map books = client.findAddressbooks(URI.create(server.getUserUrl()).getRawPath());

		Map<String, String> expected = new HashMap<String, String>();
		expected.put(contactsUrl, "Contacts");
		expected.put(server.getUserUrl() + "work/", "Work");
		assertEquals(expected, books);
		// the principal lookup sends the password in no request body
		assertFalse(server.log().contains(server.password));
	}


	@Test
	public void fetchAddressbookReportsWritePrivilegeSyncCollectionAndAUsableSyncToken() throws Exception
	{
		CardDavClient client = client(contactsUrl, server.password, false);
		// `connect` must succeed before `fetchAddressbook`.
		assertTrue(client.connect());

		CardDavAddressbookResource book = client.fetchAddressbook();

		assertTrue(book.hasPrivilege(PrivilegeNames.write) || book.hasPrivilege(PrivilegeNames.all));
		assertTrue(book.supportsReport(ReportNames.SYNC_COLLECTION));
		Parcel parcel = Parcel.obtain();
		book.writeToParcel(parcel, 0);
		// The parcel is rewound to position 0 before reading; otherwise `createFromParcel` would
		// start at the end of the written data.
		parcel.setDataPosition(0);
		assertEquals(book.getSyncToken(), ((CardDavAddressbookResource) CardDavAddressbookResource.CREATOR.createFromParcel(parcel)).getSyncToken());
		// the token is one sync-collection accepts: nothing changed since
		client.sync(book.getSyncToken());
		// Syncing with the token just fetched is incremental and finds nothing, which shows the
		// token is one the server accepts.
		assertTrue(client.isIncremental());
		assertFalse(client.hasChanges());
	}


	@Test
	public void syncListsTheCardsAndFetchCardsParsesThem() throws Exception
	{
		// A `null` token and an empty token must both lead to a full, non-incremental listing of
		// all three cards.
		for (String token : new String[] { null, "" })
		{
			CardDavClient client = client(contactsUrl, server.password, false);
			client.sync(token);

			List<String> hrefs = new ArrayList<String>();
			for (java.util.Iterator it = client.getUpdatedUrls(); it.hasNext();)
			{
				hrefs.add((String) it.next());
			}
			assertEquals(3, hrefs.size());
			assertFalse(client.isIncremental());

			client.fetchCards(hrefs);
			List<String> names = new ArrayList<String>();
			for (String href : hrefs)
			{
				VCard card = client.getCard(href);
				// The ETag the client recorded for each URL must be the same as the one on the
				// parsed card.
				assertEquals(client.getEtag(href), card.getEtag());
				names.add(((TextEntity) card.getFirstEntity("FN")).getValue());
			}
			assertEquals(3, names.size());
			// Only membership is checked, because the order of the returned URLs is not fixed.
			assertTrue(names.toString(), names.toString().contains("Bert"));
		}
	}


	@Test
	public void createAndUpdateWithETagsAndAStaleETagIsRefused() throws Exception
	{
		CardDavClient client = client(contactsUrl, server.password, false);
		String href = client.resolveUrl("dora new.vcf");
		VCard card = new VCard(Integer.valueOf(0x1f));
		card.addEntity(VCard.createEntity(null, "UID", "dora"));
		card.addEntity(VCard.createEntity(null, "FN", "Dora"));
		card.addEntity(VCard.createEntity(null, "N", new String[] { "Dora", "", "", "", "" }));
		try
		{
			// Before `allowWrites`, any write ends in `DavAuthException`.
			client.createCard(href, card);
			fail("a read-only client wrote");
		}
		catch (DavAuthException e)
		{
			// writes need allowWrites()
		}
		client.allowWrites();

		String etag = client.createCard(href, card);
		assertEquals(href, contactsUrl + "doranew.vcf");
		// The ETag comes back already unquoted.
		assertEquals(StringUtils.unquote(etag), etag);
		card.addEntity(VCard.createEntity(null, "NOTE", "updated"));
		String newEtag = client.updateCard(href, etag, card);
		assertNotNull(newEtag);
		assertNotEquals(etag, newEtag);

		// Replacing the card from outside makes `newEtag` stale. That is why the update below must
		// fail with 412, and a create over the now-existing card must fail the same way.
		server.put(href, card("dora", "Dora Changed"));
		try
		{
			client.updateCard(href, newEtag, card);
			fail("update with a stale eTag succeeded");
		}
		catch (IOException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error 412"));
		}
		try
		{
			client.createCard(href, card);
			fail("create over an existing card succeeded");
		}
		catch (IOException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error 412"));
		}
	}


	@Test
	public void aDeleteShowsUpAsDeletedInTheNextSync() throws Exception
	{
		CardDavClient client = client(contactsUrl, server.password, false);
		// The token is taken before the delete, so the next sync reports the delete as a change.
		String token = client.fetchAddressbook().getSyncToken();
		// `deleteCard` needs writes allowed, just like create and update.
		client.allowWrites();

		client.deleteCard(contactsUrl + "anna.vcf");
		client.sync(token);

		assertTrue(client.isIncremental());
		// The deleted card is reported by its full URL, and nothing is listed as added or updated.
		assertEquals(contactsUrl + "anna.vcf", client.getDeletedUrls().next());
		assertFalse(client.getAddedUrls().hasNext());
		assertFalse(client.getUpdatedUrls().hasNext());
	}


	@Test
	public void aRejectedSyncTokenStartsOverWithAnInitialSync() throws Exception
	{
		CardDavClient client = client(contactsUrl, server.password, false);

		// The server does not know this token, so the client falls back to a full sync that lists
		// all three cards.
		client.sync("http://radicale.org/ns/sync/unknown");

		assertFalse(client.isIncremental());
		int count = 0;
		for (java.util.Iterator it = client.getUpdatedUrls(); it.hasNext(); it.next())
		{
			count++;
		}
		assertEquals(3, count);
	}


	@Test
	public void aWrongPasswordEndsInDavException() throws Exception
	{
		// Both `fetchAddressbook` and `sync` must report the rejected credentials as
		// `DavException`.
		CardDavClient client = client(contactsUrl, "wrong", false);
		try
		{
			client.fetchAddressbook();
			fail("fetchAddressbook with a wrong password");
		}
		catch (DavException e)
		{
			// the sync adapter's auth failure
		}
		try
		{
			client.sync(null);
			fail("sync with a wrong password");
		}
		catch (DavException e)
		{
			// the sync adapter's auth failure
		}
	}


	@Test
	public void preemptiveAuthenticationSignsTheFirstRequest() throws Exception
	{
		CardDavClient client = client(contactsUrl, server.password, true);
		assertTrue(client.connect());
		// After `connect`, a preemptive client reports the basic scheme, compared here without
		// regard to case. A non-preemptive client reports `null`.
		assertEquals("basic", client.getAuthSchemeName().toLowerCase());

		client = client(contactsUrl, server.password, false);
		assertTrue(client.connect());
		assertEquals(null, client.getAuthSchemeName());
	}


	@Test
	public void aSelfSignedCertificateIsRefusedWithTheCertificateUntilItIsTrusted() throws Exception
	{
		// This second server, not the one from `setUp`, serves https with a certificate made for
		// 127.0.0.1.
		RadicaleServer tls = RadicaleServer.startTls("alice", "secret", "127.0.0.1");
		try
		{
			CardDavClient client = client(tls.createAddressbook("contacts", "Contacts"), "secret", false);
			try
			{
				client.sync(null);
				fail("untrusted certificate accepted");
			}
			catch (FatalHttpException e)
			{
				// The exception carries the server's certificate, so it can be shown to the user
				// and trusted.
				assertEquals(tls.getCertificate(), e.getCertificate());
			}

			client.addTrustedCertificate(tls.getCertificate());
			client.sync(null);
			// Once the certificate is trusted, the sync succeeds. The new address book is empty,
			// so nothing is added.
			assertFalse(client.getAddedUrls().hasNext());
		}
		finally
		{
			tls.stop();
		}
	}


	@Test
	public void theHostNameIsVerifiedUnlessTheAccountTurnsItOff() throws Exception
	{
		// The certificate names another host, so the check fails even after the certificate is
		// trusted. It passes only after `AllowAllHostnameVerifier` is set.
		RadicaleServer tls = RadicaleServer.startTls("alice", "secret", "other.example");
		try
		{
			CardDavClient client = client(tls.createAddressbook("contacts", "Contacts"), "secret", false);
			client.addTrustedCertificate(tls.getCertificate());
			try
			{
				client.sync(null);
				fail("certificate of another host accepted");
			}
			catch (SSLException e)
			{
				// host name mismatch
			}

			client.setHostnameVerifier(new AllowAllHostnameVerifier());
			client.sync(null);
			assertFalse(client.getAddedUrls().hasNext());
		}
		finally
		{
			tls.stop();
		}
	}
}
