/*
 * Stand-in for an OAuth 2 sign-in service (RFC 6749 authorization code grant, RFC 6750 bearer tokens), served by
 * com.sun.net.httpserver on 127.0.0.1 for tests. It is not part of the app. It knows one client (id and secret given
 * to the constructor) and serves:
 *   GET  /authorize  the user's consent, given at once: redirects to redirect_uri with a new code and the state;
 *   POST /token      grant_type=authorization_code (a code it handed out, once, to the same client and redirect_uri)
 *                    or grant_type=refresh_token (a refresh token it issued): answers new tokens as JSON; anything
 *                    else gets an OAuth error (400 invalid_grant, 401 invalid_client, 400 unsupported_grant_type);
 *   GET  /resource   a protected resource: 200 with a valid bearer access token, else 401 with a Bearer challenge.
 * Codes and tokens are random; nothing is canned.
 */
package org.dmfs.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;


public final class OAuthServerStandIn implements AutoCloseable
{
	private final HttpServer mServer;
	private final String mClientId;
	private final String mClientSecret;
	private final SecureRandom mRandom = new SecureRandom();

	/** Codes handed out and not used yet, each with the redirect_uri it was given for. */
	private final Map<String, String> mCodes = new HashMap<String, String>();
	private final Map<String, Boolean> mAccessTokens = new HashMap<String, Boolean>();
	private final Map<String, Boolean> mRefreshTokens = new HashMap<String, Boolean>();


	public OAuthServerStandIn(String clientId, String clientSecret) throws IOException
	{
		mClientId = clientId;
		mClientSecret = clientSecret;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/authorize", this::authorize);
		mServer.createContext("/token", this::token);
		mServer.createContext("/resource", this::resource);
		mServer.start();
	}


	public URI getUri(String path)
	{
		return URI.create("http://127.0.0.1:" + mServer.getAddress().getPort() + path);
	}


	@Override
	public void close()
	{
		mServer.stop(0);
	}


	private synchronized void authorize(HttpExchange exchange) throws IOException
	{
		Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
		String redirectUri = params.get("redirect_uri");
		if (!"code".equals(params.get("response_type")) || !mClientId.equals(params.get("client_id")) || redirectUri == null)
		{
			send(exchange, 400, "text/plain", "invalid authorization request");
			return;
		}
		String code = newSecret();
		mCodes.put(code, redirectUri);
		String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
			+ (params.containsKey("state") ? "&state=" + URLEncoder.encode(params.get("state"), "UTF-8") : "");
		exchange.getResponseHeaders().set("Location", location);
		send(exchange, 302, "text/plain", "");
	}


	private synchronized void token(HttpExchange exchange) throws IOException
	{
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String expected = "Basic " + Base64.getEncoder().encodeToString((mClientId + ":" + mClientSecret).getBytes(StandardCharsets.UTF_8));
		if (!"POST".equals(exchange.getRequestMethod()) || !expected.equals(auth))
		{
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"token\"");
			sendError(exchange, 401, "invalid_client");
			return;
		}
		Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
		String grantType = form.get("grant_type");
		if ("authorization_code".equals(grantType))
		{
			String redirectUri = mCodes.remove(form.get("code") == null ? "" : form.get("code"));
			if (redirectUri == null || !redirectUri.equals(form.get("redirect_uri")))
			{
				sendError(exchange, 400, "invalid_grant");
				return;
			}
			sendTokens(exchange, newSecret());
		}
		else if ("refresh_token".equals(grantType))
		{
			String refreshToken = form.get("refresh_token");
			if (refreshToken == null || !mRefreshTokens.containsKey(refreshToken))
			{
				sendError(exchange, 400, "invalid_grant");
				return;
			}
			sendTokens(exchange, refreshToken);
		}
		else
		{
			sendError(exchange, 400, "unsupported_grant_type");
		}
	}


	private synchronized void resource(HttpExchange exchange) throws IOException
	{
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Bearer ") && mAccessTokens.containsKey(auth.substring(7)))
		{
			send(exchange, 200, "text/plain", "resource of " + mClientId);
			return;
		}
		exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"resource\"" + (auth == null ? "" : ", error=\"invalid_token\""));
		send(exchange, 401, "text/plain", "");
	}


	private void sendTokens(HttpExchange exchange, String refreshToken) throws IOException
	{
		String accessToken = newSecret();
		mAccessTokens.put(accessToken, true);
		mRefreshTokens.put(refreshToken, true);
		send(exchange, 200, "application/json", "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"refresh_token\":\""
			+ refreshToken + "\"}");
	}


	private void sendError(HttpExchange exchange, int status, String error) throws IOException
	{
		send(exchange, status, "application/json", "{\"error\":\"" + error + "\"}");
	}


	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}


	private String newSecret()
	{
		byte[] bytes = new byte[16];
		mRandom.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}


	private static Map<String, String> parseForm(String form) throws UnsupportedEncodingException
	{
		Map<String, String> result = new HashMap<String, String>();
		if (form != null && !form.isEmpty())
		{
			for (String pair : form.split("&"))
			{
				int pos = pair.indexOf('=');
				result.put(URLDecoder.decode(pos < 0 ? pair : pair.substring(0, pos), "UTF-8"), pos < 0 ? "" : URLDecoder.decode(pair.substring(pos + 1), "UTF-8"));
			}
		}
		return result;
	}


	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
