/*
 * Keeps each account's push subscriptions (account to authorities to topic names to Subscription)
 * in memory and in subscriptions.xml in the app's files directory. onCreate loads that file, along
 * with the enabled gateway handlers from an XML resource named in the service's meta-data. Callers
 * register topics through the binder, then call subscribeTopics, which picks a handler from the
 * transports offered, posts the subscription to the access URI and saves the file. Incoming
 * intents either drop accounts that are no longer on the device or, for GCM messages, request a
 * push-triggered sync of every registered authority. The map is shared between binder calls and
 * the worker thread, so it is a synchronized map; dirty marks unsaved changes.
 */
package org.dmfs.android.davpush;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.dmfs.android.authenticator.credentials.CredentialsProvider2;
import org.dmfs.android.davpush.config.PushConfig;
import org.dmfs.android.davpush.subscription.PushResponseHandler;
import org.dmfs.android.davpush.store.AccountInfo;
import org.dmfs.android.davpush.store.GatewayHandler;
import org.dmfs.android.davpush.store.GatewayHandlerProperties;
import org.dmfs.android.davpush.store.Subscription;
import org.dmfs.android.davpush.store.SubscriptionSchema;
import org.dmfs.android.davpush.transport.PushRegistry;
import org.dmfs.android.davpush.transport.PushTransport;
import org.dmfs.android.xml.AndroidXmlContext;
import org.dmfs.http.HttpExecutor;
import org.dmfs.http.exceptions.ProtocolError;
import org.dmfs.http.exceptions.ProtocolException;
import org.dmfs.http.exceptions.RedirectionException;
import org.dmfs.http.exceptions.UnexpectedStatusException;
import org.dmfs.http.requests.ResponseHandlerRequest;
import org.dmfs.httpclient.HttpClientFactory;
import org.dmfs.httpclient.ManagedHttpClient;
import org.dmfs.logging.Logger;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.parser.ParseException;
import org.dmfs.xml.pull.XmlObjectPull;
import org.dmfs.xml.serializer.XmlObjectSerializer;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PushService extends IntentService implements PushRegistry
{
	/**
	 * Set by register and by account pruning, cleared after subscribeTopics saves; onDestroy
	 * writes the file only while it is set.
	 */
	private boolean dirty = false;
	private final IBinder binder = new PushServiceBinder(this);
	/**
	 * Account to AccountInfo. onCreate wraps it in Collections.synchronizedMap, and every
	 * iteration copies the key set while holding its lock.
	 */
	private Map subscriptionsByAccount;
	private AccountManager accountManager;
	/**
	 * Gateway URI to GatewayHandler, holding only handlers whose config is enabled. It stays null
	 * if the service info or the resource can't be read.
	 */
	private Map transportHandlers;
	/**
	 * One shared factory; subscribeTopics sets the trust store and hostname verifier on it before
	 * each create(), so every client takes the settings of the latest call.
	 */
	private HttpClientFactory httpClient;


	public PushService()
	{
		super("PushService");
	}


	private static File getSubscriptionsFile(Context context)
	{
		return new File(context.getFilesDir(), "subscriptions.xml");
	}


	/**
	 * Reads a URI-to-GatewayHandler map from the given XML resource and drops every handler whose
	 * config reports disabled. Returns null if parsing fails.
	 */
	private static Map loadTransportHandlers(Context context, int resId)
	{
		XmlResourceParser xmlResourceParser = context.getResources().getXml(resId);
		try
		{
			XmlObjectPull xmlParser = new XmlObjectPull(xmlResourceParser, new AndroidXmlContext(context, null));
			xmlParser.useSettings(GatewayHandlerProperties.gatewayHandlerType);
			Map transportHandlers = (Map) xmlParser.pull(GatewayHandlerProperties.handlersProperty, null, new ParseContext());

			// remove disabled transport handlers
			for (URI uri : new HashSet<URI>(transportHandlers.keySet()))
			{
				// The loop walks a copy of the key set, so removing entries here does not break
				// its iteration.
				if (!((GatewayHandler) transportHandlers.get(uri)).getHandler().isEnabled())
				{
					transportHandlers.remove(uri);
				}
			}

			return transportHandlers;
		}
		catch (XmlPullParserException e)
		{
		}
		catch (IOException e)
		{
		}
		catch (ParseException e)
		{
		}
		finally
		{
			// Runs on success and on failure, so the resource parser is always released.
			xmlResourceParser.close();
		}

		return null;
	}


	/**
	 * Parses the subscriptions file into an Account-to-AccountInfo map. A missing file, a parse
	 * error or a null result all yield an empty map, so the caller never gets null.
	 */
	private static Map loadAccountMap(File file)
	{
		FileReader reader = null;
		try
		{
			// open subscriptions file
			XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			XmlPullParser xmlPullParser = parserFactory.newPullParser();

			reader = new FileReader(file);
			xmlPullParser.setInput(reader);

			// parse subscriptions
			XmlObjectPull xmlParser = new XmlObjectPull(xmlPullParser);
			xmlParser.useSettings(SubscriptionSchema.gatewayHandlerType);
			// The result is cast to a raw Map; its contents come from SubscriptionSchema.
			Map subscriptions = (Map) xmlParser.pull(SubscriptionSchema.subscriptionsProperty, null, new ParseContext());

			if (subscriptions != null)
			{
				return subscriptions;
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// On the first run the file does not exist yet, so FileNotFoundException is logged and an
		// empty map with capacity 8 is returned.
		return new HashMap(8);
	}


	/**
	 * Returns the topics the server rejected. Throws IOException when the request ended in a
	 * protocol, redirection or status error, as it does for an I/O error. expiration is an absolute
	 * time in milliseconds.
	 */
	private static Set subscribe(HttpExecutor httpClient, URI handler,
		org.dmfs.android.davpush.subscription.PushTransport pushTransport, Set topics, long expiration)
		throws IOException
	{
		try
		{
			// The subscription holds the transport, the topics and the absolute expiration. The
			// response handler's result, cast to a Set, is what this method returns.
			Set rejectedTopics = (Set) httpClient.execute(handler,
				new ResponseHandlerRequest(new PushResponseHandler(
					new org.dmfs.android.davpush.subscription.Subscription(pushTransport,
						topics, expiration))),
				new BasicHttpParams());
			return rejectedTopics;
		}
		catch (ProtocolException e)
		{
			Logger.e("PushService", "Can't subscribe for push", e);
		}
		catch (ProtocolError e)
		{
			Logger.e("PushService", "Can't subscribe for push", e);
		}
		catch (RedirectionException e)
		{
			Logger.e("PushService", "Can't subscribe for push", e);
		}
		catch (UnexpectedStatusException e)
		{
			Logger.e("PushService", "Can't subscribe for push", e);
		}
		// Reached only after one of the four HTTP exceptions above has been logged, so the caller
		// handles a single IOException type.
		throw new IOException("subscription failed");
	}


	/**
	 * Picks the config to use from the transports the server offers (pushTransufs, keyed by URI)
	 * and the enabled handlers. A known gateway wins first; otherwise the URIs both sides share
	 * decide. With none shared, it falls back to the default handler, but only if the server
	 * offers the default URI. With one shared, that handler is used. With several, the highest
	 * priority wins, e.g. priorities 3 and 7 give 7. Returns null when nothing matches.
	 */
	private PushConfig findTransport(Map pushTransufs, URI gateway)
	{
		GatewayHandler matchingHandler = null;

		if (pushTransufs == null)
		{
			// no way to push
			return null;
		}

		// The account's last used gateway is kept while both the server and the local handlers
		// still know it.
		if (gateway != null && pushTransufs.containsKey(gateway) && transportHandlers.containsKey(gateway))
		{

			matchingHandler = (GatewayHandler) transportHandlers.get(gateway);
			return matchingHandler.getHandler();

		}

		Set commonUris = new HashSet(pushTransufs.keySet());
		// commonUris becomes the intersection of the offered URIs and the loaded handler URIs; the
		// copy keeps the caller's key set unchanged.
		commonUris.retainAll(transportHandlers.keySet());

		if (commonUris.size() == 0 && pushTransufs.containsKey(PushTransport.defaultUri))
		{
			// no transport matches, but we know the default transport
			matchingHandler = findDefaultTransport();
		}
		else if (commonUris.size() == 1)
		{
			// only one transport matches, use that one
			matchingHandler = (GatewayHandler) transportHandlers.get(commonUris.iterator().next());
			return matchingHandler.getHandler();
		}
		else if (commonUris.size() > 1)
		{
			// several transport handlers match, choose the best one
			int pri = Integer.MIN_VALUE;
			// return the enabled handler with the highest priority
			for (Iterator i = commonUris.iterator(); i.hasNext();)
			{
				GatewayHandler handler = (GatewayHandler) transportHandlers.get(i.next());
				// Strictly greater, so on equal priorities the handler met first in the set's
				// iteration order is kept.
				if (handler.priority > pri)
				{
					pri = handler.priority;
					matchingHandler = handler;
				}
			}
		}

		if (matchingHandler == null)
		{
			return null;
		}

		return matchingHandler.getHandler();
	}


	/**
	 * Looks up the handler for each account's current gateway URI and requests a push triggered
	 * sync of each of the account's authorities. Accounts whose URI has no enabled handler are
	 * skipped.
	 */
	private void refreshAll()
	{
		Set accountsCopy;
		synchronized (subscriptionsByAccount)
		{
			// The keys are copied under the map's lock so the loop does not hold the lock while
			// requesting syncs.
			accountsCopy = new HashSet(subscriptionsByAccount.keySet());
		}
		for (Iterator i = accountsCopy.iterator(); i.hasNext();)
		{
			Account account = (Account) i.next();
			AccountInfo accountInfo = (AccountInfo) subscriptionsByAccount.get(account);
			GatewayHandler gatewayHandler = (GatewayHandler) transportHandlers.get(accountInfo.getUri());
			if (gatewayHandler != null && gatewayHandler.getHandler().isEnabled())
			{
				for (Iterator j = accountInfo.getAuthorities().iterator(); j.hasNext();)
				{
					Bundle extras = new Bundle();
					// Marks the sync as push-triggered for the sync adapter that receives it.
					extras.putBoolean("org.dmfs.pushframework.PUSH_TRIGGER", true);
					ContentResolver.requestSync(account, (String) j.next(), extras);
				}
			}

		}
	}


	/**
	 * Serializes the whole account map to the file, overwriting it. Errors are only printed, so a
	 * failed write leaves the in-memory map as the sole copy.
	 */
	private static void saveAccountMap(File subscriptionsFile, Map subscriptionsByAccount)
	{
		Logger.v("PushService", "writing account map to " + subscriptionsFile.getAbsolutePath());
		Writer out = null;
		try
		{
			out = new FileWriter(subscriptionsFile);
			WriteContext subscriptionSchema = new WriteContext(SubscriptionSchema.gatewayHandlerType);
			XmlObjectSerializer m = new XmlObjectSerializer();
			m.setOutput(subscriptionSchema, out);
			// The lock blocks changes made through the synchronized map while its entries are
			// being serialized.
			synchronized (subscriptionsByAccount)
			{
				m.serialize(subscriptionSchema, SubscriptionSchema.subscriptionsProperty, subscriptionsByAccount);
			}
			out.close();

		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (WriteException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (out != null)
			{
				try
				{
					// Closes the writer when an exception skipped the close above; on the success
					// path this is a second close.
					out.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

	}


	/**
	 * Linear search using Account.equals, which compares name and type.
	 */
	private static boolean containsAccount(Account account, Account[] accounts)
	{
		for (Account a : accounts)
		{
			if (a.equals(account))
			{
				return true;
			}
		}
		return false;
	}


	/**
	 * Sorts the handlers by descending priority and returns the first one flagged as fallback,
	 * i.e. the highest-priority fallback handler, or null if none has the flag.
	 */
	private GatewayHandler findDefaultTransport()
	{
		// no transport matches, but we know the default transport

		// sort handlers by descending priority
		List handlers = new ArrayList(transportHandlers.values());
		Collections.sort(handlers, new SubscriptionPriorityComparator(this));

		for (Iterator j = handlers.iterator(); j.hasNext();)
		{
			GatewayHandler gatewayHandler = (GatewayHandler) j.next();
			if (gatewayHandler.fallback)
			{
				return gatewayHandler;
			}
		}
		return null;
	}


	@Override
	public final String getRegistrationId(Account account)
	{
		// Null when the account has never registered a topic.
		AccountInfo accountInfo = (AccountInfo) subscriptionsByAccount.get(account);
		return accountInfo == null ? null : accountInfo.getClientToken();
	}


	@Override
	public final void register(Account account, String authority, String topic, String clientToken, int ttlSeconds)
	{
		Logger.v("PushService", "registering " + topic);

		AccountInfo accountInfo = (AccountInfo) subscriptionsByAccount.get(account);
		if (accountInfo == null)
		{
			accountInfo = new AccountInfo(account);
			subscriptionsByAccount.put(account, accountInfo);
		}

		Map topics = accountInfo.getAuthority(authority);
		if (topics == null)
		{
			topics = new HashMap(16);
			accountInfo.putAuthority(authority, topics);
		}

		Subscription existingSubscription = (Subscription) topics.get(topic);
		if (existingSubscription == null)
		{
			existingSubscription = new Subscription();
			existingSubscription.name = topic;
			// -1 means never subscribed. The expiry check in subscribeTopics needs a positive
			// value, so such entries are never pruned there.
			existingSubscription.lastSubscribed = -1;
		}
		// copy new values and store
		existingSubscription.clientToken = clientToken;
		// The stored ttl is in int milliseconds, e.g. 604800 s becomes 604800000. Values above
		// 2147483 s are capped at Integer.MAX_VALUE.
		existingSubscription.ttl = (int) Math.min(ttlSeconds * 1000L, Integer.MAX_VALUE);
		existingSubscription.enabled = true;
		topics.put(topic, existingSubscription);

		dirty = true;
	}


	@Override
	public final boolean subscribeTopics(Account account, String authority, Map pushTransports, URI accessUri, KeyStore trustStore,
		X509HostnameVerifier hostnameVerifier, CredentialsProvider2 credentialsProvider)
	{
		AccountInfo accountInfo = (AccountInfo) subscriptionsByAccount.get(account);
		if (accountInfo == null)
		{
			Logger.v("PushService", "no subscriptions for account " + account);
			return false;
		}

		Map topics = accountInfo.getAuthority(authority);
		if (topics == null || topics.size() == 0)
		{
			Logger.v("PushService", "not topics for authority " + authority);
			return false;
		}

		PushConfig transport = findTransport(pushTransports, accountInfo.getUri());
		if (transport == null)
		{
			Logger.v("PushService", "no handler found for the given transports");
			return false;
		}

		// get default ttl. Default is 7 days or min request ttl
		int minTtl = 7 * 24 * 60 * 60 * 1000;
		// The default of 604800000 ms (7 days) is replaced by the offered transport's own ttl when
		// the chosen handler's URI is among the offered transports.
		PushTransport pseudoTransport = (PushTransport) pushTransports.get(transport.getUri());

		if (pseudoTransport != null)
		{
			minTtl = pseudoTransport.getTtlMillis();
		}

		// find the minimum ttl and remove expired subscriptions
		long now = System.currentTimeMillis();
		// Iterates over a copy of the values because topics.remove runs inside the loop. Removed
		// subscriptions still count toward minTtl.
		for (Iterator i = new HashSet(topics.values()).iterator(); i.hasNext();)
		{
			Subscription subscription = (Subscription) i.next();
			long lastSubscribed = subscription.lastSubscribed;
			int ttl = subscription.ttl;
			// use min expiration time
			minTtl = Math.min(minTtl, subscription.ttl);

			// Only disabled, previously subscribed entries can expire, e.g. lastSubscribed 1000,
			// ttl 500, now 2000 gives 1000 > 500, so the entry is removed.
			if (!subscription.enabled && subscription.lastSubscribed > 0)
			{
				if (now - subscription.lastSubscribed > subscription.ttl)
				{
					// remove expired subscription for given authority
					topics.remove(subscription.name);
				}
			}
		}

		// if there is no subscription return
		if (topics.size() == 0)
		{
			Logger.v("PushService", "no topics left for authority " + authority);
			// The now empty authority is dropped from the account. This change is not saved here.
			accountInfo.removeAuthority(authority);
			return false;
		}

		String id = transport.getClientId();
		// A null client id ends the call with true, without a request and without updating
		// timestamps.
		if (id == null)
		{
			Logger.v("PushService", "not subscribing subscription still valid");
			return true;
		}

		org.dmfs.android.davpush.subscription.PushTransport pushTransport = new org.dmfs.android.davpush.subscription.PushTransport(transport.getUri(), id);
		Logger.v("PushService", "using transport " + pushTransport.uri);
		try
		{
			httpClient.setTrustStore(trustStore);
			httpClient.setHostnameVerifier(hostnameVerifier);
			// The local client shadows the factory field from here on, so subscribe receives the
			// prepared client.
			ManagedHttpClient httpClient = this.httpClient.create();
			httpClient.prepare();
			// no credentials for the default push gateway
			if (!"push.gateway.example".equals(accessUri.getAuthority()))
			{
				credentialsProvider.configure((DefaultHttpClient) httpClient.getClient());
			}

			// The expiration is absolute, e.g. now 1,000,000 plus minTtl 604,800,000 gives
			// 605,800,000.
			Set rejectedTopics = subscribe(httpClient, accessUri, pushTransport, topics.keySet(), minTtl + now);

			if (rejectedTopics != null && rejectedTopics.size() > 0)
			{
				// remove rejected topics from topics list
				for (Iterator i = rejectedTopics.iterator(); i.hasNext();)
				{
					String rejectedTopic = (String) i.next();
					Logger.e("PushService", "topic " + rejectedTopic + " not accepted, removing ...");
					topics.remove(rejectedTopic);
				}
				// subscribe again without rejected topics
				subscribe(httpClient, accessUri, pushTransport, topics.keySet(), minTtl + now);
			}

			// now update the topics
			for (Iterator i = topics.values().iterator(); i.hasNext();)
			{
				Subscription subscription = (Subscription) i.next();
				// Every remaining topic gets the same timestamp, which the next call uses to
				// decide expiry.
				subscription.lastSubscribed = now;
			}
			// Stored so that the next findTransport call prefers this gateway and refreshAll can
			// find its handler.
			accountInfo.setUri(pushTransport.uri);
			// Saves the whole map, including earlier unsaved registrations, so dirty can be
			// cleared.
			saveAccountMap(getSubscriptionsFile(this), subscriptionsByAccount);
			dirty = false;

		}
		catch (IOException e)
		{
			Logger.e("PushService", "Can't subscribe for push", e);
		}
		catch (NoSuchAlgorithmException e)
		{
			Logger.e("PushService", "Can't subscribe for push", e);
		}
		catch (KeyStoreException e)
		{
			Logger.e("PushService", "Can't subscribe for push", e);
		}

		return true;
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		try
		{
			// The handler resource id comes from the service's manifest meta-data; a missing entry
			// makes getInt return 0.
			ServiceInfo serviceInfo = getPackageManager().getServiceInfo(new ComponentName(this, this.getClass()), PackageManager.GET_META_DATA);
			transportHandlers = loadTransportHandlers(this, serviceInfo.metaData.getInt("org.dmfs.davpush.TRANSPORT_HANDLERS"));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		accountManager = AccountManager.get(this);
		// Wrapped so that binder threads and the IntentService worker thread can share the map.
		subscriptionsByAccount = Collections.synchronizedMap(loadAccountMap(getSubscriptionsFile(this)));

		// Basic auth is registered here; trust settings come later, per subscribeTopics call.
		httpClient = new HttpClientFactory();
		httpClient.addAuthSchemeFactory(new BasicSchemeFactory());
		httpClient.setName("pushservice");
		httpClient.initialize();
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Saves unsaved changes from register or account pruning when the service shuts down.
		if (dirty)
		{
			saveAccountMap(getSubscriptionsFile(this), subscriptionsByAccount);
		}
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Prunes stored accounts that the AccountManager no longer lists. Other actions are
		// treated as incoming GCM messages.
		if ("org.dmfs.push.VERIFY_ACCOUNTS".equals(intent.getAction()))
		{
			Logger.v("PushService", "checking subscriptions");
			Account[] accounts = accountManager.getAccounts();
			// check if subscriptions are still required
			Set accountsCopy;
			synchronized (subscriptionsByAccount)
			{
				accountsCopy = new HashSet(subscriptionsByAccount.keySet());
			}
			for (Iterator i = accountsCopy.iterator(); i.hasNext();)
			{
				Account account = (Account) i.next();
				if (!containsAccount(account, accounts))
				{
					// Removes the account with all its authorities and topics; the file is updated
					// by a later save.
					subscriptionsByAccount.remove(account);
					// this account is no longer there
					dirty = true;
					Logger.v("PushService", "Removed subscription for " + account);
				}
			}
		}
		else
		{
			Bundle extras = intent.getExtras();
			com.google.android.gms.gcm.GoogleCloudMessaging gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(this);
			String messageType = gcm.getMessageType(intent);

			// Intents with no extras, or empty extras, are ignored.
			if (extras != null && !extras.isEmpty())
			{
				Logger.v("PushService", extras.toString() + " message type " + messageType);

				String from = extras.getString("from");

				/*
				 * Only messages of message type "gcm" are handled.
				 */
				if ("gcm".equals(messageType))
				{
					// message received - update all topics
					refreshAll();
				}
			}

		}

	}
}
