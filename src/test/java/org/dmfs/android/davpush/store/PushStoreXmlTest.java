/*
 * Round-trips the push subscription store through XmlObjectSerializer and XmlObjectPull, and reads
 * a handler list from literal XML. The subscriptions test builds one nesting: an account maps to
 * an AccountInfo, which maps an authority to Subscriptions keyed by topic name. It writes that
 * nesting with a WriteContext built from SubscriptionSchema.gatewayHandlerType and parses the
 * output under the same subscriptionsProperty, so writer and reader must agree on that schema. The
 * handler test checks that handlers end up in a map keyed by their uri attribute, and what a
 * handler holds when its optional attributes are absent.
 */
package org.dmfs.android.davpush.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.pull.XmlObjectPull;
import org.dmfs.xml.serializer.XmlObjectSerializer;
import org.dmfs.xml.writer.WriteContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import android.accounts.Account;
import android.util.Xml;


/**
 * The push service's stores: its subscriptions file and its handler list, as PushService writes and reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushStoreXmlTest
{

	/**
	 * Creates a fresh parser on each call, so every pull starts at the beginning of its own
	 * document.
	 */
	private static XmlObjectPull pull(String xml) throws Exception
	{
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		return new XmlObjectPull(parser);
	}


	@Test
	public void subscriptionsSurviveWriteAndRead() throws Exception
	{
		Account account = new Account("user", "org.dmfs.carddav.account");
		AccountInfo info = new AccountInfo(account);
		info.setUri(URI.create("http://127.0.0.1/push"));
		Subscription subscription = new Subscription();
		subscription.name = "topic-1";
		subscription.ttl = 3600;
		subscription.lastSubscribed = 1234567L;
		subscription.clientToken = "token";
		// Raw maps hold the schema's untyped objects; topics are keyed by the subscription name,
		// which is what getAuthority(...).get("topic-1") looks up after the read.
		Map topics = new HashMap();
		topics.put(subscription.name, subscription);
		info.putAuthority("com.android.contacts", topics);
		Map accounts = new HashMap();
		accounts.put(account, info);

		StringWriter out = new StringWriter();
		WriteContext context = new WriteContext(SubscriptionSchema.gatewayHandlerType);
		XmlObjectSerializer serializer = new XmlObjectSerializer();
		serializer.setOutput(context, out);
		// The accounts map is written under subscriptionsProperty and read back under the same
		// property; read.get(account) only finds the entry if the Account key comes back equal by
		// name and type.
		serializer.serialize(context, SubscriptionSchema.subscriptionsProperty, accounts);

		Map read = (Map) pull(out.toString()).pull(SubscriptionSchema.subscriptionsProperty, null, new ParseContext());
		AccountInfo readInfo = (AccountInfo) read.get(account);
		// Compares whatever client token AccountInfo reports before and after the round trip, not
		// a fixed value.
		assertEquals(info.getClientToken(), readInfo.getClientToken());
		assertEquals(URI.create("http://127.0.0.1/push"), readInfo.getUri());
		Subscription readSubscription = (Subscription) readInfo.getAuthority("com.android.contacts").get("topic-1");
		assertEquals(3600, readSubscription.ttl);
		assertEquals(1234567L, readSubscription.lastSubscribed);
		assertEquals("token", readSubscription.clientToken);
	}


	@Test
	public void handlersAreReadIntoTheirFieldsByUri() throws Exception
	{
		// Handler b omits fallback and priority, so its assertions pin the values a handler has
		// without them: false and 0.
		String xml = "<handlers><handler uri='http://push.example/a' class='org.example.A' fallback='true' priority='2'/>"
			+ "<handler uri='http://push.example/b' class='org.example.B'/></handlers>";

		// The result is keyed by URI objects, not strings, so lookups use URI.create with the
		// exact attribute text.
		Map handlers = (Map) pull(xml).pull(GatewayHandlerProperties.handlersProperty, null, new ParseContext());

		assertEquals(2, handlers.size());
		GatewayHandler a = (GatewayHandler) handlers.get(URI.create("http://push.example/a"));
		assertEquals("org.example.A", a.className);
		assertTrue(a.fallback);
		assertEquals(2, a.priority);
		GatewayHandler b = (GatewayHandler) handlers.get(URI.create("http://push.example/b"));
		assertFalse(b.fallback);
		assertEquals(0, b.priority);
	}
}
