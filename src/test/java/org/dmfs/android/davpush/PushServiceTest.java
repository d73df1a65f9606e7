package org.dmfs.android.davpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.dmfs.android.authenticator.credentials.Credentials;
import org.dmfs.android.authenticator.credentials.CredentialsProvider2;
import org.dmfs.android.davpush.http.ClientIdInterceptor;
import org.dmfs.android.davpush.transport.PushSubscriber;
import org.dmfs.android.davpush.transport.SubscribeProperties;
import org.dmfs.dav.PropertyContext;
import org.dmfs.dav.multistatus.PropertyNames;
import org.dmfs.dav.resources.CardDavAddressbookResource;
import org.dmfs.dav.multistatus.Response;
import org.dmfs.stubs.PushServerStandIn;
import org.dmfs.xml.pull.XmlObjectPull;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Xml;


/**
 * Push as the sync uses it: the address book's PROPFIND offers push, the sync thread subscribes its topic through
 * {@link PushSubscriber} at the server (the push stand-in), and a push message for it requests a sync.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest
{
	private final static String AUTHORITY = "com.android.contacts";
	private final static String TOPIC = "book-topic";

	private final Account mAccount = new Account("user", "org.dmfs.carddav.account");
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
	private PushServerStandIn mServer;
	private ServiceController<PushService> mService;


	@Before
	public void setUp() throws Exception
	{
		mContext = RuntimeEnvironment.getApplication();
		shadowOf(AccountManager.get(mContext)).addAccount(mAccount);
		mServer = new PushServerStandIn("user", "secret", TOPIC, URI.create("http://push.example/gcm"));
		startService();
	}


	@After
	public void tearDown()
	{
		mServer.stop();
	}


	/**
	 * Creates the service and lets binding {@code org.dmfs.intent.PUSH_SUBSCRIBE} return its binder, as Android would.
	 */
	private void startService()
	{
		mService = Robolectric.buildService(PushService.class).create();
		Intent intent = new Intent("org.dmfs.intent.PUSH_SUBSCRIBE").setPackage(mContext.getPackageName());
		shadowOf(mContext).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(mContext, PushService.class),
			mService.get().onBind(intent));
	}


	private void restartService()
	{
		mService.destroy();
		startService();
	}


	/**
	 * What the sync adapter does for push, on a thread of its own while the main thread delivers the service binding:
	 * PROPFIND the address book (with the push client id once there is one), subscribe its topic and the extra topics,
	 * then subscribe them at its subscribe-URL with the offered transports.
	 */
	private void sync(final String... extraTopics) throws Throwable
	{
		final Throwable[] failure = new Throwable[1];
		Thread syncThread = new Thread(() -> {
			try
			{
				Map<String, String> topics = null;
				URI pushServerUri = null;
				PushSubscriber pushSubscriber = new PushSubscriber(mContext, mAccount, AUTHORITY);
				pushSubscriber.resetTtl();
				CardDavAddressbookResource remoteAddressbook = new CardDavAddressbookResource(propfind(pushSubscriber.getToken(mAccount)));
				String pushUrl = remoteAddressbook.getDescription();
				if (pushUrl != null)
				{
					pushSubscriber.subscribe(pushUrl);
					topics = remoteAddressbook.getProperties();
					pushServerUri = remoteAddressbook.getIconUri();
				}
				for (String topic : extraTopics)
				{
					pushSubscriber.subscribe(topic);
				}
				if (pushServerUri != null)
				{
					pushSubscriber.subscribeWithTransport(topics, pushServerUri, null, null, mCredentials);
				}
				pushSubscriber.disconnect();
			}
			catch (Throwable e)
			{
				failure[0] = e;
			}
		});
		syncThread.start();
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


	private Response propfind(String clientId) throws Exception
	{
		DefaultHttpClient client = new DefaultHttpClient();
		mCredentials.configure(client);
		if (clientId != null)
		{
			client.addRequestInterceptor(new ClientIdInterceptor(clientId));
		}
		HttpEntityEnclosingRequestBase propfind = new HttpEntityEnclosingRequestBase()
		{
			@Override
			public String getMethod()
			{
				return "PROPFIND";
			}
		};
		propfind.setURI(mServer.addressbookUri());
		HttpResponse response = client.execute(propfind);
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		parser.nextTag(); // multistatus
		parser.nextTag(); // its response
		assertNotNull(SubscribeProperties.topic);
		Response book = (Response) new XmlObjectPull(parser).pull(PropertyNames.response, null, new PropertyContext());
		book.resolveHrefs(mServer.addressbookUri());
		return book;
	}


	private String stored() throws Exception
	{
		return new String(Files.readAllBytes(new File(mContext.getFilesDir(), "subscriptions.xml").toPath()), "UTF-8");
	}


	private Intent gcmMessage(String messageType)
	{
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "push").putExtra("topic", TOPIC);
		return messageType == null ? intent : intent.putExtra("message_type", messageType);
	}


	@Test
	public void syncSubscribesTheOfferedTopicAtTheServerAndStoresIt() throws Throwable
	{
		sync();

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

		mServer.subscriptions.clear();
		sync();
		assertEquals(Collections.singleton(TOPIC), mServer.subscriptions.keySet());
		assertTrue(mServer.clientIds.toString(), mServer.clientIds.contains(token));
	}


	@Test
	public void rejectedTopicIsDroppedAndTheRestSubscribed() throws Throwable
	{
		sync("gone-topic");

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
		assertEquals(0, ShadowContentResolver.getStatus(mAccount, AUTHORITY, true).syncRequests);

		mService.get().onHandleIntent(gcmMessage(null));
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(mAccount, AUTHORITY);
		assertEquals(1, status.syncRequests);
		assertTrue(status.syncExtras.getBoolean("org.dmfs.pushframework.PUSH_TRIGGER"));
	}


	@Test
	public void pushMessagesAndAccountChangesReachTheService()
	{
		mContext.sendBroadcast(gcmMessage(null));
		mContext.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();

		Intent message = shadowOf((Application) mContext).getNextStartedService();
		assertEquals(new ComponentName(mContext, PushService.class), message.getComponent());
		assertEquals("com.google.android.c2dm.intent.RECEIVE", message.getAction());
		assertEquals("org.dmfs.push.VERIFY_ACCOUNTS", shadowOf((Application) mContext).getNextStartedService().getAction());
	}


	@Test
	public void removedAccountIsPruned() throws Throwable
	{
		sync();
		Account other = new Account("other", mAccount.type);
		mService.get().register(other, AUTHORITY, TOPIC, null, 3600);

		AccountManager.get(mContext).removeAccountExplicitly(mAccount);
		shadowOf(AccountManager.get(mContext)).addAccount(other);
		mService.get().onHandleIntent(new Intent("org.dmfs.push.VERIFY_ACCOUNTS"));
		restartService();

		assertNull(mService.get().getRegistrationId(mAccount));
		assertNotNull(mService.get().getRegistrationId(other));
		mService.get().onHandleIntent(gcmMessage(null));
		assertEquals(0, ShadowContentResolver.getStatus(mAccount, AUTHORITY, true).syncRequests);
	}


	@Test
	public void registrationOfAFailedSubscribeSurvivesARestart() throws Throwable
	{
		sync();
		mService.get().register(mAccount, AUTHORITY, "new-topic", null, 3600);
		mServer.stop();
		mService.get().subscribeTopics(mAccount, AUTHORITY, Collections.singletonMap(URI.create("http://push.example/gcm"), null),
			mServer.addressbookUri().resolve("push"), null, null, mCredentials);

		restartService();
		assertTrue(stored().contains("new-topic"));
	}
}
