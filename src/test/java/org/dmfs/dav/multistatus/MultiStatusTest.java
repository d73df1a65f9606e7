/*
 * Tests two ways of reading a WebDAV multistatus document. The first is XmlObjectPull over an
 * Android pull parser, which builds MultiStatus and Response objects whose properties come back as
 * typed values. The second is the SAX handler DavMultistatus. One test parses a two-response
 * sample and resolves its hrefs against a base URI. One checks which inputs are refused and with
 * which exception. One checks that the SAX handler steps over a foreign element and still reads
 * the sync token.
 */
package org.dmfs.dav.multistatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.dmfs.dav.PropertyContext;
import org.dmfs.dav.acl.AclPropertyAliases;
import org.dmfs.dav.acl.PrivilegeNames;
import org.dmfs.dav.apple.AppleProperties;
import org.dmfs.dav.props.PropertyAliases;
import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.parser.ParseException;
import org.dmfs.xml.pull.XmlObjectPull;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.util.Xml;


@RunWith(RobolectricTestRunner.class)
public class MultiStatusTest
{
	/**
	 * Namespace of the card: prefix, used to build the expected QNames for addressbook and
	 * addressbook-multiget.
	 */
	private final static String CARDDAV = "urn:ietf:params:xml:ns:carddav";

	/**
	 * The first response has two propstats: a 200 one with seven properties, and a 404 one naming
	 * address-data. The second response has an href and a status but no propstat. The
	 * principal-collection-set mixes a relative href and an absolute one.
	 */
	private final static String MULTISTATUS = "<?xml version='1.0' encoding='utf-8'?>\n"
		+ "<d:multistatus xmlns:d='DAV:' xmlns:card='urn:ietf:params:xml:ns:carddav' xmlns:cs='http://calendarserver.org/ns/' xmlns:a='http://apple.com/ns/ical/'>\n"
		+ " <d:response>\n  <d:href>/book/</d:href>\n"
		+ "  <d:propstat>\n   <d:prop>\n"
		+ "    <d:resourcetype><d:collection/><card:addressbook/></d:resourcetype>\n"
		+ "    <d:displayname>Contacts</d:displayname>\n"
		+ "    <d:current-user-privilege-set><d:privilege><d:read/></d:privilege><d:privilege><d:write/></d:privilege>"
		+ "<d:privilege><d:all/></d:privilege></d:current-user-privilege-set>\n"
		+ "    <d:supported-report-set><d:supported-report><d:report><d:sync-collection/></d:report></d:supported-report>"
		+ "<d:supported-report><d:report><card:addressbook-multiget/></d:report></d:supported-report></d:supported-report-set>\n"
		+ "    <d:principal-collection-set><d:href>/principals/</d:href><d:href>http://127.0.0.1/groups/</d:href></d:principal-collection-set>\n"
		+ "    <cs:getctag>42</cs:getctag>\n    <a:calendar-color>#336699FF</a:calendar-color>\n"
		+ "   </d:prop>\n   <d:status>HTTP/1.1 200 OK</d:status>\n  </d:propstat>\n"
		+ "  <d:propstat><d:prop><card:address-data/></d:prop><d:status>HTTP/1.1 404 Not Found</d:status></d:propstat>\n"
		+ " </d:response>\n"
		+ " <d:response><d:href>/book/gone.vcf</d:href><d:status>HTTP/1.1 404 Not Found</d:status></d:response>\n"
		+ "</d:multistatus>";


	/**
	 * Each call makes a new parser over its own reader, because a parse consumes its input; a
	 * second parse of the same text needs a second pull.
	 */
	private static XmlObjectPull pull(String xml) throws XmlPullParserException
	{
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		return new XmlObjectPull(parser);
	}


	@Test
	public void parsesNamespacedPropertiesIntoTypedValues() throws Exception
	{
		// properties are known once their holders are loaded, as when a request names them
		Property resourceType = WebDavProperties.resourceType;
		Property cups = AclPropertyAliases.currentUserPrivilegeSet;
		Property reports = PropertyAliases.supportedReportSetProperty;
		Property ctag = AppleProperties.ctag;

		// PropertyContext is the lenient context: a propstat without a status is accepted here but
		// refused by a plain ParseContext, as the second test shows.
		MultiStatus multistatus = (MultiStatus) pull(MULTISTATUS).pull(PropertyNames.multistatus, null, new PropertyContext());
		multistatus.resolveHrefs(URI.create("http://127.0.0.1:5232/user/"));

		assertEquals(2, multistatus.responses.size());
		Response book = (Response) multistatus.responses.get(0);
		assertEquals(URI.create("http://127.0.0.1:5232/book/"), book.getHref());
		// The resource type is compared as a List, so its order is document order: collection
		// first, then addressbook.
		assertEquals(Arrays.asList(QName.get("DAV:", "collection"), QName.get(CARDDAV, "addressbook")), book.getProperty(resourceType));
		assertEquals("Contacts", book.getProperty(WebDavProperties.displayName));
		// Privileges and supported reports are compared as sets, so their order in the document
		// does not matter.
		assertEquals(new HashSet(Arrays.asList(PrivilegeNames.read, PrivilegeNames.write, PrivilegeNames.all)), book.getProperty(cups));
		assertEquals(new HashSet(Arrays.asList(QName.get("DAV:", "sync-collection"), QName.get(CARDDAV, "addressbook-multiget"))), book.getProperty(reports));
		// The principal hrefs are not touched by resolveHrefs: "/principals/" is expected to stay
		// relative.
		assertEquals(Arrays.asList(URI.create("/principals/"), URI.create("http://127.0.0.1/groups/")),
			(List) book.getProperty(AclPropertyAliases.principalCollectionSet));
		// The ctag stays the text "42"; it is not turned into a number.
		assertEquals("42", book.getProperty(ctag));
		// "#336699FF" carries its alpha pair last; the expected int puts that FF in the top byte,
		// giving 0xFF336699, a negative int that Integer.equals still matches.
		assertEquals(Integer.valueOf(0xFF336699), book.getProperty(AppleProperties.calendarColor));

		// This response has a status line but no propstat; getStatus gives the numeric code from
		// "HTTP/1.1 404 Not Found", and a property lookup gives null.
		Response gone = (Response) multistatus.responses.get(1);
		assertEquals(404, gone.getStatus());
		assertNull(gone.getHref());
		assertNull(gone.getProperty(WebDavProperties.displayName));
	}


	@Test
	public void malformedOrUnexpectedXmlThrows() throws Exception
	{
		// The unclosed d:response makes the XML itself ill-formed, so the pull parser throws
		// XmlPullParserException before any ParseException could arise.
		try
		{
			pull("<d:multistatus xmlns:d='DAV:'><d:response></d:multistatus>").pull(PropertyNames.multistatus, null, new PropertyContext());
			fail("malformed XML parsed");
		}
		catch (XmlPullParserException e)
		{
			// expected
		}

		// This document is well-formed but its root is d:error while multistatus is asked for,
		// which is reported as ParseException.
		try
		{
			pull("<d:error xmlns:d='DAV:'/>").pull(PropertyNames.multistatus, null, new PropertyContext());
			fail("wrong root element parsed");
		}
		catch (ParseException e)
		{
			// expected
		}

		// a propstat without status is an error unless the context is lenient
		String noStatus = "<d:multistatus xmlns:d='DAV:'><d:response><d:href>/a</d:href><d:propstat><d:prop><d:displayname>A</d:displayname>"
			+ "</d:prop></d:propstat></d:response></d:multistatus>";
		try
		{
			pull(noStatus).pull(PropertyNames.multistatus, null, new ParseContext());
			fail("propstat without status parsed strictly");
		}
		catch (ParseException e)
		{
			// expected
		}
		// A new pull is needed because the strict attempt consumed the first one.
		MultiStatus lenient = (MultiStatus) pull(noStatus).pull(PropertyNames.multistatus, null, new PropertyContext());
		Response response = (Response) lenient.responses.get(0);
		assertEquals("A", response.getProperty(WebDavProperties.displayName));
		// The propstat without a status is filed under code 200, which is how its displayname
		// becomes visible above.
		assertTrue(response.propstatsByStatus.containsKey(200));
	}


	@Test
	public void davMultistatusSkipsAnUnknownElementBesideTheResponses() throws Exception
	{
		String xml = "<d:multistatus xmlns:d='DAV:' xmlns:x='urn:x'><d:response><d:href>/book/a.vcf</d:href>"
			+ "<d:status>HTTP/1.1 404 Not Found</d:status></d:response><x:extra><x:a>1</x:a></x:extra>"
			+ "<d:sync-token>http://example.org/sync/2</d:sync-token></d:multistatus>";
		// Namespace awareness makes SAX report namespace URIs and local names; without it,
		// d:response and x:extra would differ only by prefix.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		// The URI passed here is the base against which response hrefs are resolved.
		DavMultistatus multistatus = new DavMultistatus(URI.create("http://example.org/book/"));
		reader.setContentHandler(multistatus);
		reader.parse(new InputSource(new StringReader(xml)));

		assertEquals(URI.create("http://example.org/book/a.vcf"), multistatus.getResponseIterator().next().getUri());
		assertEquals("http://example.org/sync/2", multistatus.getSyncToken());
	}
}
