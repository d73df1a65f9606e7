package org.dmfs.oauth;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.dmfs.oauth.error.AuthorizationException;
import org.dmfs.oauth.error.ProtocolException;
import org.dmfs.oauth.flow.AuthorizationCodeFlow;
import org.dmfs.oauth.flow.AuthorizationFlow;
import org.dmfs.oauth.request.RefreshTokenRequest;
import org.dmfs.oauth.request.TokenRequest;
import org.dmfs.oauth.ssl.SslSocketFactory;

/**
 * A {@link OAuth2Client} can be used to obtain an access token:
 * <ol>
 * <li>Start the authorization code flow with {@link #beginAuthorization()} or {@link #beginAuthorization(String)}
 * passing your redirect uri. Process it with {@link #processRedirect(String)}, passing <code>null</code> to get the
 * authorization URL and then the redirect uris that appear on the user agent. Once the authorization code has been
 * received, the tokens can be retrieved with {@link #getAccessToken()}, {@link #getRefreshToken()} and
 * {@link #getExpiresIn()}.</li>
 * <li>You already have a refresh token for your client and want to obtain a new access token. Call
 * {@link #refreshAccessToken(String)} passing the previously obtained refresh token.</li>
 * </ol>
 * In any case you'll need to pass the client credentials (consisting of a client id and a client secret), the endpoints
 * and an URI with the scheme "oauth2". A <code>scope</code> parameter in the fragment part of that URI is used as the
 * scope of the requests.
 * 
 */
public final class OAuth2Client
{
	/**
	 * Null until beginAuthorization. processRedirect and the lazy token getters dereference it.
	 */
	private AuthorizationFlow flow;
	/**
	 * Shared by the three token getters. It is fetched once on first use, refreshAccessToken
	 * replaces it and beginAuthorization clears it.
	 */
	private JsonParams tokenResponse;

	private HttpHost proxy;
	private final ClientCredentials credentials;
	private final OAuthEndpoints endpoints;
	/**
	 * Value of the scope parameter in the constructor URI's fragment, or null when absent.
	 */
	private String scope;
	private String redirectUri;


	/**
	 * Creates a new {@link OAuth2Client}.
	 * 
	 * @param scope
	 *            The {@link URI} with scheme "oauth2". The optional <code>scope</code> parameter of its fragment part is
	 *            used as the scope of the requests.
	 * @param credentials
	 *            The credentials of your client.
	 * @param endpoints
	 *            The OAuthEndpoint.
	 * 
	 * @throws IllegalArgumentException
	 *             If the scheme of the {@link URI} is not "oauth2".
	 */
	public OAuth2Client(URI scope, ClientCredentials credentials, OAuthEndpoints endpoints)
	{
		// Only the scheme is checked. Beyond that, only the fragment is used:
		// "oauth2:x#scope=read" gives scope "read".
		if (!"oauth2".equals(scope.getScheme()))
		{
			throw new IllegalArgumentException("illegal scheme " + scope.getScheme() + " in " + scope.toASCIIString());
		}
		this.scope = new QueryParams(scope).get("scope");
		this.credentials = credentials;
		this.endpoints = endpoints;
	}


	/**
	 * Execute a {@link TokenRequest} and return the obtained result.
	 * 
	 * @param request
	 *            The {@link TokenRequest} to send.
	 * 
	 * @return The processed response.
	 * 
	 * @throws IOException
	 *             If an I/O error occurs.
	 * @throws AuthorizationException
	 *             If the remote side reports an error back.
	 * @throws ProtocolException
	 *             If the response can not be parsed.
	 */
	private JsonParams executeRequest(TokenRequest request) throws IOException, AuthorizationException, ProtocolException
	{
		// Trust comes from the platform default trust store. Initialising with a null KeyStore
		// loads it, and the first X509TrustManager found is used.
		X509TrustManager xtm = null;
		try
		{
			// use default key store
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers())
			{
				if (tm instanceof X509TrustManager)
				{
					xtm = (X509TrustManager) tm;
					break;
				}
			}
			// Reported as NoSuchAlgorithmException so that both failure paths turn into the same
			// IOException.
			if (xtm == null)
			{
				throw new NoSuchAlgorithmException("no X509TrustManager found");
			}
		}
		catch (NoSuchAlgorithmException e1)
		{
			throw new IOException("can not instantiate truststore ", e1);
		}
		catch (KeyStoreException e2)
		{
			throw new IOException("can not instantiate truststore ", e2);
		}
		// The trust manager chosen above is handed to the socket factory that is registered for
		// https below.
		SslSocketFactory factory = new SslSocketFactory(xtm);

		// A fresh client is built for every request, so a proxy set later applies to the next
		// call.
		HttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		// Read and connect timeouts are both 30000 ms, i.e. 30 s each.
		HttpConnectionParams.setSoTimeout(params, 30000);
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		// Replaces this client's https scheme, so port 443 connections use the factory built
		// above.
		client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", factory, 443));

		if (proxy != null)
		{
			ConnRouteParams.setDefaultProxy(params, proxy);
		}

		// Status and body handling, including error responses, is left to parseTokenResponse.
		try
		{
			HttpResponse resp = client.execute(request);
			return TokenRequest.parseTokenResponse(resp);
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
	}


	/**
	 * Get the redirect uri that is currently used for this scope.
	 * 
	 * @return The redirect uri or <code>null</code> none set.
	 */
	public final String getRedirectUri()
	{
		return redirectUri;
	}


	/**
	 * Set the redirect uri that is used by {@link #beginAuthorization()}.
	 * 
	 * @param redirectUri
	 *            The redirect uri to use.
	 */
	public final void setRedirectUri(String redirectUri)
	{
		this.redirectUri = redirectUri;
		return;
	}


	/**
	 * Use an HTTP <code>proxy</code> for all requests.
	 * 
	 * @param proxy
	 *            A proxy to use or <code>null</code> to not use a proxy.
	 */
	public final void setProxy(HttpHost proxy)
	{
		this.proxy = proxy;
	}


	/**
	 * Start a new authorization code flow using the current redirect uri.
	 */
	public final void beginAuthorization()
	{
		// Reuses the last redirect URI. If none was set it is null, and the authorization URL then
		// omits redirect_uri.
		beginAuthorization(redirectUri);
	}


	/**
	 * Start a new authorization code flow using the specified redirect uri.
	 * 
	 * @param redirectUri
	 *            The redirect uri to use.
	 */
	public final void beginAuthorization(String redirectUri)
	{
		// Every call starts a new flow with a new random state, so redirects meant for an earlier
		// flow fail the state check.
		AuthorizationCodeFlow newFlow = new AuthorizationCodeFlow(credentials, scope, endpoints);
		newFlow.setRedirectUri(redirectUri);
		flow = newFlow;
		tokenResponse = null;
		// Stored so that getRedirectUri and refreshAccessToken see the URI of the latest flow.
		this.redirectUri = redirectUri;
	}


	/**
	 * Return the refresh token that comes with the response. If no token response has been received yet, this sends the
	 * token request of the current authorization flow.
	 * 
	 * @return The refresh token. It can be used with the same client to refresh the access token by calling
	 *         {@link #refreshAccessToken(String)}.
	 * 
	 * @throws IOException
	 *             If an I/O error occurs.
	 * @throws AuthorizationException
	 *             If the remote side reports an error back.
	 * @throws ProtocolException
	 *             If the protocol is violated.
	 */
	public final String getRefreshToken() throws IOException, AuthorizationException, ProtocolException
	{
		// Only the first token getter to run sends the code exchange; later calls read the cached
		// response. This must follow beginAuthorization. If no code has arrived yet, the request
		// carries no code parameter.
		if (tokenResponse == null)
		{
			tokenResponse = executeRequest(flow.createTokenRequest());
		}
		return tokenResponse.getString("refresh_token");
	}


	/**
	 * Process an URL returned by a redirect.
	 * 
	 * @param url
	 *            The URL to process or <code>null</code> to start the authorization process. See
	 *            {@link AuthorizationFlow#processResponse(String)} for details.
	 * 
	 * @return an URL to load or <code>null</code> if the process is completed.
	 * @throws ProtocolException
	 *             If the protocol is violated.
	 * @throws AuthorizationException
	 *             If the remote side reports an error back.
	 */
	public final String processRedirect(String url) throws AuthorizationException, ProtocolException
	{
		return flow.processResponse(url);
	}


	/**
	 * Return an access token. It can be used to access resources on behalf of the user. If no token response has been
	 * received yet, this sends the token request of the current authorization flow.
	 * 
	 * @return The access token.
	 * 
	 * @throws IOException
	 *             If an I/O error occurs.
	 * @throws AuthorizationException
	 *             If the remote side reports an error back.
	 * @throws ProtocolException
	 *             If the protocol is violated.
	 */
	public final String getAccessToken() throws IOException, AuthorizationException, ProtocolException
	{
		// Same lazy fetch as getRefreshToken.
		if (tokenResponse == null)
		{
			tokenResponse = executeRequest(flow.createTokenRequest());
		}
		return tokenResponse.getString("access_token");
	}


	/**
	 * Request new tokens using a refresh token. The response replaces the current token response, so the new tokens can
	 * be retrieved with {@link #getAccessToken()}, {@link #getRefreshToken()} and {@link #getExpiresIn()}.
	 * 
	 * @param refreshToken
	 *            A previously obtained refresh token.
	 * 
	 * @throws IOException
	 *             If an I/O error occurs.
	 * @throws AuthorizationException
	 *             If the remote side reports an error back.
	 * @throws ProtocolException
	 *             If the protocol is violated.
	 */
	public final void refreshAccessToken(String refreshToken) throws IOException, AuthorizationException, ProtocolException
	{
		// redirect_uri goes with the refresh only for one specific token host. For any other host
		// it is null and so left out of the form. If the request throws, the previous token
		// response stays in place.
		tokenResponse = executeRequest(new RefreshTokenRequest(endpoints.getTokenUri(), refreshToken, credentials, scope, "api.login.yahoo.com".equals(endpoints
			.getTokenUri().getHost()) ? redirectUri : null));
		return;
	}


	/**
	 * Return the <code>expires_in</code> value of the token response, i.e. the lifetime of the access token in seconds.
	 * 
	 * @return The lifetime of the access token.
	 * 
	 * @throws IOException
	 *             If an I/O error occurs.
	 * @throws AuthorizationException
	 *             If the remote side reports an error back.
	 * @throws ProtocolException
	 *             If the protocol is violated.
	 */
	public final long getExpiresIn() throws IOException, AuthorizationException, ProtocolException
	{
		// Same lazy fetch as getRefreshToken.
		if (tokenResponse == null)
		{
			tokenResponse = executeRequest(flow.createTokenRequest());
		}
		// The int is widened to long.
		return tokenResponse.getInt("expires_in");

	}

}
