/*
 * Writes a subscribe body with XmlObjectSerializer under the push namespace's settings and reads
 * invalid topics back with XmlObjectPull using the same settings. The write test strips namespace
 * prefixes before comparing, so it checks element names and their order but not which prefix the
 * serializer chose. The read test names no property and leaves the choice of reader to the root
 * element's name.
 */
package org.dmfs.android.davpush.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.pull.XmlObjectPull;
import org.dmfs.xml.serializer.XmlObjectSerializer;
import org.dmfs.xml.writer.WriteContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;


/**
 * The WebDAV-Push subscribe request body and the invalid topics of a 403 answer, written and read in the push namespace's context.
 */
@RunWith(RobolectricTestRunner.class)
public class PushXmlTest
{

	@Test
	public void writesSubscribeBody() throws Exception
	{
		// The third argument 0 is the expiry; it is written as the epoch, 1970-01-01T00:00:00Z, in
		// the expected body.
		Subscription subscription = new Subscription(new PushTransport(URI.create("http://push.example/any-transport"), "client"), new HashSet(
			Arrays.asList("t1")), 0);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		WriteContext context = new WriteContext(PushXml.xmlNamespace);
		XmlObjectSerializer serializer = new XmlObjectSerializer();
		serializer.setOutput(context, out, "UTF-8");
		serializer.serialize(context, PushXml.subscribeElement, subscription);

		// The regex drops any "name:" right after "<" or "</", so "<x:topic>" becomes "<topic>"
		// and the check holds whatever prefix was used.
		String body = out.toString("UTF-8").replaceAll("<(/?)\\w+:", "<$1");
		assertTrue(body, body.contains("<topic>t1</topic><selected-transport><transport-uri>http://push.example/any-transport</transport-uri>"
			+ "<client-data>client</client-data></selected-transport><expires>1970-01-01T00:00:00Z</expires></subscribe>"));
	}


	@Test
	public void readsInvalidTopicsByRootNameInTheContext() throws Exception
	{
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader("<subscription-error xmlns='urn:ietf:params:xml:ns:dav-push'><invalid-topics><topic>a</topic>"
			+ "<topic>b</topic></invalid-topics><invalid-topics><topic>c</topic></invalid-topics></subscription-error>"));
		XmlObjectPull pull = new XmlObjectPull(parser);
		// The namespace settings are applied before pulling, since the call below passes null for
		// the property and relies on them to map the root element.
		pull.useSettings(PushXml.xmlNamespace);

		Set topics = (Set) pull.pull(null, null, new ParseContext());

		// Topics from both invalid-topics elements are merged into one set: a, b and c.
		assertEquals(new HashSet(Arrays.asList("a", "b", "c")), topics);
	}
}
