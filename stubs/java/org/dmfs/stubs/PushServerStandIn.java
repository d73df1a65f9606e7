/*
 * Stand-in for the WebDAV-Push part of a CardDAV server (draft-bitfire-webdav-push), served by com.sun.net.httpserver
 * on 127.0.0.1 for tests; Radicale has no push. It is not part of the app. It serves the subscribe-URL of one address
 * book (whose PROPFIND, answered by radicale, names it and the topic given to the constructor), with Basic auth (user
 * and password given to the constructor):
 *   POST     /book/push   a subscribe request (application/xml): if every topic is one of its own, it stores the
 *                         topics with the selected transport's client data and answers 200; else it stores nothing and
 *                         answers 403 with the subscription-error XML that lists the unknown topics (kept in rejected).
 */
package org.dmfs.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;


public final class PushServerStandIn
{
	private final static String PUSH = "urn:ietf:params:xml:ns:dav-push";

	private final HttpServer mServer;
	private final String mAuthorization;
	private final Set<String> mTopics = new HashSet<String>();
	/** topic to the client data it was subscribed with */
	public final Map<String, String> subscriptions = new HashMap<String, String>();
	/** the unknown topics it was asked for */
	public final Set<String> rejected = new HashSet<String>();


	public PushServerStandIn(String user, String password, String topic) throws IOException
	{
		mAuthorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		mTopics.add(topic);
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		mServer.createContext("/book/", this::handle);
		mServer.start();
	}


	public URI addressbookUri()
	{
		return URI.create("http://127.0.0.1:" + mServer.getAddress().getPort() + "/book/");
	}


	public void stop()
	{
		mServer.stop(0);
	}


	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			if (!mAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization")))
			{
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"push\"");
				answer(exchange, 401, null, null);
			}
			else if ("POST".equals(exchange.getRequestMethod()) && "/book/push".equals(exchange.getRequestURI().getPath()))
			{
				subscribe(exchange);
			}
			else
			{
				answer(exchange, 404, null, null);
			}
		}
		catch (Exception e)
		{
			answer(exchange, 500, "text/plain", e.toString());
		}
	}


	private void subscribe(HttpExchange exchange) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
		NodeList topics = request.getElementsByTagNameNS(PUSH, "topic");
		String clientData = request.getElementsByTagNameNS(PUSH, "client-data").item(0).getTextContent();
		StringBuilder unknown = new StringBuilder();
		for (int i = 0; i < topics.getLength(); ++i)
		{
			if (!mTopics.contains(topics.item(i).getTextContent()))
			{
				unknown.append("<topic>").append(topics.item(i).getTextContent()).append("</topic>");
				rejected.add(topics.item(i).getTextContent());
			}
		}
		if (unknown.length() > 0)
		{
			answer(exchange, 403, "application/xml; charset=utf-8", "<subscription-error xmlns='" + PUSH + "'><invalid-topics>" + unknown
				+ "</invalid-topics></subscription-error>");
			return;
		}
		for (int i = 0; i < topics.getLength(); ++i)
		{
			subscriptions.put(topics.item(i).getTextContent(), clientData);
		}
		answer(exchange, 200, null, null);
	}


	private static void answer(HttpExchange exchange, int status, String contentType, String body) throws IOException
	{
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		if (contentType != null)
		{
			exchange.getResponseHeaders().add("Content-Type", contentType);
		}
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
