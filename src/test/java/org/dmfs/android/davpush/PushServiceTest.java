/*
 * Tests PushService against a RadicaleServer and PushServerStandIn. setUp creates two address
 * books, only one of which carries dav-push properties whose subscribe URL points at
 * PushServerStandIn, adds an account with push enabled, makes bindService return the service's
 * binder and runs a collection-discovery sync. The tests then run the contacts sync on a thread of
 * its own and check the subscriptions PushServerStandIn recorded, the registration id the service
 * holds per account and the subscriptions.xml file in the app's files directory, restarting the
 * service to see what is read back from that file. Other tests pass receive intents to
 * onHandleIntent and check the sync requests, and remove an account to see it pruned.
 */
package org.dmfs.android.davpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.DefaultHttpClient;
import org.dmfs.android.authenticator.AuthTokenSource;
import org.dmfs.android.authenticator.credentials.Credentials;
import org.dmfs.android.authenticator.credentials.CredentialsProvider2;
import org.dmfs.carddav.lib.CardDavPreferences;
import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.dav.RadicaleServer;
import org.dmfs.run.SyncStart;
import org.dmfs.stubs.PushServerStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;


/**
 * Push as the sync uses it: an address book's PROPFIND offers push, doSync on the sync thread subscribes its topic through
 * {@link org.dmfs.android.davpush.transport.PushSubscriber} at the server (the push stand-in), and a push message for it requests a sync.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest
{
	/**
	 * The contacts authority, used both for the sync and for reading sync requests from
	 * ContentResolver's shadow.
	 */
	private final static String AUTHORITY = "com.android.contacts";
	private final static String TOPIC = "book-topic";

	/**
	 * Supplies the same user and password both as HttpClient credentials for any scope and as
	 * Credentials; it is passed to direct subscribeTopics calls.
	 */
	private final CredentialsProvider2 mCredentials = new CredentialsProvider2()
	{
		@Override
		public void configure(DefaultHttpClient client)
		{
			client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials("user", "secret"));
		}


		@Override
		public Credentials getCredentials()
		{
			return new Credentials("user", "secret");
		}
	};
	private Application mContext;
	private Account mAccount;
	private RadicaleServer mRadicale;
	private PushServerStandIn mServer;
	private ServiceController<PushService> mService;


	/**
	 * An account with push on, whose user has two address books: "Newsroom" offers push (its subscribe-URL at the push stand-in), "Team Roster"
	 * does not (radicale answers its push properties with a 404 propstat); the address books found as the sync adapter finds them.
	 */
	@Before
	public void setUp() throws Exception
	{
		mRadicale = RadicaleServer.start("user", "secret");
		mServer = new PushServerStandIn("user", "secret", TOPIC);
		String push = "{urn:ietf:params:xml:ns:dav-push}";
		// Properties are given as name and value pairs with names in "{namespace}local" form; the
		// transport's refresh interval of 86400 is one day counted in seconds.
		mRadicale.createAddressbook("newsroom", "Newsroom", push + "topic", TOPIC, push + "subscribe-URL",
			"<href xmlns='DAV:'>" + mServer.addressbookUri().resolve("push") + "</href>", push + "supported-transport-set",
			"<transport xmlns='urn:ietf:params:xml:ns:dav-push'><transport-uri>http://push.example/gcm</transport-uri>"
				+ "<refresh-interval>86400</refresh-interval></transport>");
		// Created with no push properties at all.
		mRadicale.createAddressbook("roster", "Team Roster");
		mContext = (Application) SyncStart.setUp();
		// The extra "enable_push" = "true" pair turns push on for the account.
		mAccount = SyncStart.createAccount(mContext, mRadicale.getUserUrl(), "user", "secret", "enable_push", "true");
		// The service and its binding must exist before the discovery sync, as that sync may bind
		// it.
		startService();
		Bundle discover = new Bundle();
		// SYNC_COLLECTIONS asks this sync to discover the address books.
		discover.putBoolean("org.dmfs.SYNC_COLLECTIONS", true);
		SyncStart.doSync(mContext, mAccount, mContext.getString(CardDavPreferences.addressbooksAuthority), discover);
	}


	@After
	public void tearDown() throws Exception
	{
		mServer.stop();
		mRadicale.stop();
	}


	/**
	 * Creates the service and lets binding {@code org.dmfs.intent.PUSH_SUBSCRIBE} return its binder, as Android would.
	 */
	private void startService()
	{
		mService = Robolectric.buildService(PushService.class).create();
		Intent intent = new Intent("org.dmfs.intent.PUSH_SUBSCRIBE").setPackage(mContext.getPackageName());
		// Binding exactly this intent returns the new instance's binder, so each restart rebinds
		// to the current service.
		shadowOf(mContext).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(mContext, PushService.class),
			mService.get().onBind(intent));
	}


	private void restartService()
	{
		// The old instance is destroyed first; only what it stored survives into the new one.
		mService.destroy();
		startService();
	}


	/**
	 * Syncs the contacts through doSync on a sync thread of its own, while the main thread delivers the push service binding.
	 */
	private void sync() throws Throwable
	{
		// The array carries a failure out of the lambda so it can be rethrown on the test thread.
		final Throwable[] failure = new Throwable[1];
		Thread syncThread = new Thread(() -> {
			try
			{
				new SyncAdapter(mContext).doSync(mAccount, new Bundle(), AUTHORITY,
					AuthTokenSource.forId(mContext, "password:").getCredentialsProvider(mContext, mAccount));
			}
			catch (Throwable e)
			{
				failure[0] = e;
			}
		});
		syncThread.start();
		// Binding results are delivered on the main looper, which only this thread idles, so it
		// keeps idling while waiting up to 10 ms per pass for the sync thread to end.
		while (syncThread.isAlive())
		{
			shadowOf(Looper.getMainLooper()).idle();
			syncThread.join(10);
		}
		if (failure[0] != null)
		{
			throw failure[0];
		}
	}


	private String stored() throws Exception
	{
		// Reads the whole subscriptions file as UTF-8.
		return new String(Files.readAllBytes(new File(mContext.getFilesDir(), "subscriptions.xml").toPath()), "UTF-8");
	}


	private Intent gcmMessage(String messageType)
	{
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "push").putExtra("topic", TOPIC);
		// A null type leaves the extra out, giving an ordinary message.
		return messageType == null ? intent : intent.putExtra("message_type", messageType);
	}


	@Test
	public void syncSubscribesTheOfferedTopicAtTheServerAndStoresIt() throws Throwable
	{
		sync();

		// Team Roster, without push, neither adds a topic nor keeps Newsroom's from being subscribed (whichever is synced last)
		assertEquals(mServer.rejected.toString(), 0, mServer.rejected.size());
		assertEquals(Collections.singleton(TOPIC), mServer.subscriptions.keySet());
		assertNotNull(mServer.subscriptions.get(TOPIC));
		String token = mService.get().getRegistrationId(mAccount);
		assertNotNull(token);
		assertTrue(stored().contains(TOPIC));
	}


	@Test
	public void subscriptionSurvivesARestartAndItsClientIdGoesWithTheNextSync() throws Throwable
	{
		sync();
		String token = mService.get().getRegistrationId(mAccount);

		restartService();
		assertEquals(token, mService.get().getRegistrationId(mAccount));

		// Clearing the recorded subscriptions shows that the second sync subscribes again; the
		// token then appears in radicale's log.
		mServer.subscriptions.clear();
		sync();
		assertEquals(Collections.singleton(TOPIC), mServer.subscriptions.keySet());
		assertTrue(mRadicale.log().contains(token));
	}


	@Test
	public void rejectedTopicIsDroppedAndTheRestSubscribed() throws Throwable
	{
		// Registers a topic that no address book offers; the sync must drop it and still subscribe
		// TOPIC.
		mService.get().register(mAccount, AUTHORITY, "gone-topic", null, 3600);
		sync();

		assertEquals(Collections.singleton(TOPIC), mServer.subscriptions.keySet());
		restartService();
		assertTrue(stored().contains(TOPIC));
		assertFalse(stored().contains("gone-topic"));
	}


	@Test
	public void pushMessageRequestsAPushTriggeredSyncOfTheAccount() throws Throwable
	{
		sync();

		mService.get().onHandleIntent(gcmMessage("deleted_messages"));
		// A deleted_messages message requests no sync.
		assertEquals(0, ShadowContentResolver.getStatus(mAccount, AUTHORITY, true).syncRequests);

		mService.get().onHandleIntent(gcmMessage(null));
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(mAccount, AUTHORITY);
		assertEquals(1, status.syncRequests);
		// The sync request carries the push trigger extra.
		assertTrue(status.syncExtras.getBoolean("org.dmfs.pushframework.PUSH_TRIGGER"));
	}


	@Test
	public void pushMessagesAndAccountChangesReachTheService()
	{
		shadowOf(mContext).clearStartedServices(); // those the setup's sync started
		mContext.sendBroadcast(gcmMessage(null));
		mContext.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();

		// The two broadcasts start the service in order: first with the receive action, then with
		// VERIFY_ACCOUNTS.
		Intent message = shadowOf(mContext).getNextStartedService();
		assertEquals(new ComponentName(mContext, PushService.class), message.getComponent());
		assertEquals("com.google.android.c2dm.intent.RECEIVE", message.getAction());
		assertEquals("org.dmfs.push.VERIFY_ACCOUNTS", shadowOf(mContext).getNextStartedService().getAction());
	}


	@Test
	public void removedAccountIsPruned() throws Throwable
	{
		sync();
		Account other = new Account("other", mAccount.type);
		// A second account registers the same topic, so pruning must keep it while dropping the
		// removed account.
		mService.get().register(other, AUTHORITY, TOPIC, null, 3600);

		AccountManager.get(mContext).removeAccountExplicitly(mAccount);
		shadowOf(AccountManager.get(mContext)).addAccount(other);
		mService.get().onHandleIntent(new Intent("org.dmfs.push.VERIFY_ACCOUNTS"));
		restartService();

		assertNull(mService.get().getRegistrationId(mAccount));
		assertNotNull(mService.get().getRegistrationId(other));
		mService.get().onHandleIntent(gcmMessage(null));
		// After pruning, a message for the topic requests no sync for the removed account.
		assertEquals(0, ShadowContentResolver.getStatus(mAccount, AUTHORITY, true).syncRequests);
	}


	@Test
	public void aSubscribeThatTheGatewayRefusesLeavesTheTopicUnsubscribed() throws Throwable
	{
		sync();
		mService.get().register(mAccount, AUTHORITY, "new-topic", null, 3600);
		// radicale answers the subscribe POST with an error status
		mService.get().subscribeTopics(mAccount, AUTHORITY, Collections.singletonMap(URI.create("http://push.example/gcm"), null),
			URI.create(mRadicale.getUserUrl()), null, null, mCredentials);

		restartService();
		// The ttl of 3600 seconds is stored as 3600000 ms, and last-subscribed of -1 is what the
		// test checks for a topic left unsubscribed.
		assertTrue(stored(), stored().contains("name=\"new-topic\" ttl=\"3600000\" last-subscribed=\"-1\""));
	}


	@Test
	public void registrationOfAFailedSubscribeSurvivesARestart() throws Throwable
	{
		sync();
		mService.get().register(mAccount, AUTHORITY, "new-topic", null, 3600);
		// With the push server stopped, the subscribe cannot connect.
		mServer.stop();
		mService.get().subscribeTopics(mAccount, AUTHORITY, Collections.singletonMap(URI.create("http://push.example/gcm"), null),
			mServer.addressbookUri().resolve("push"), null, null, mCredentials);

		restartService();
		assertTrue(stored().contains("new-topic"));
	}
}
