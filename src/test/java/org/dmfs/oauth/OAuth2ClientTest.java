/*
 * Runs OAuth2Client's authorization code flow against a local OAuth server created fresh for each
 * test. The server is made with the same client id and secret that the client reports, so token
 * requests authenticate. The calls go in order: beginAuthorization, then processRedirect(null) for
 * the authorization URL, then the server's redirect fed back to processRedirect, then the token
 * getters. Access tokens are then tried on a protected resource through Apache HttpClient with the
 * Bearer scheme.
 */
package org.dmfs.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.params.AuthPNames;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.dmfs.oauth.bearer.BearerAuthSchemeFactory;
import org.dmfs.oauth.bearer.BearerCredentials;
import org.dmfs.oauth.error.AuthorizationException;
import org.dmfs.oauth.error.ProtocolException;
import org.dmfs.stubs.OAuthServerStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The authorization code flow of {@link OAuth2Client} against a sign-in service stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuth2ClientTest
{
	/**
	 * The server's redirect Location is expected to start with this URI.
	 */
	private final static String REDIRECT_URI = "org.dmfs.carddav.sync:/oauth2redirect";

	private OAuthServerStandIn mServer;
	private OAuth2Client mClient;


	@Before
	public void setUp() throws Exception
	{
		mServer = new OAuthServerStandIn("carddav-sync", "client-secret");
		// The scope in the URI fragment comes out as "&scope=carddav" in the authorization URL.
		mClient = new OAuth2Client(URI.create("oauth2:standin#scope=carddav"), new ClientCredentials()
		{
			@Override
			public String getClientId()
			{
				return "carddav-sync";
			}


			@Override
			public String getClientSecret()
			{
				return "client-secret";
			}
		}, new OAuthEndpoints()
		{
			@Override
			public URI getAuthorizationUri()
			{
				// The endpoints read mServer on each call, so they follow wherever the server
				// listens.
				return mServer.getUri("/authorize");
			}


			@Override
			public URI getTokenUri()
			{
				return mServer.getUri("/token");
			}
		});
	}


	@After
	public void tearDown()
	{
		// Closing the server frees its port before the next test makes a new one.
		mServer.close();
	}


	/**
	 * Opens the authorization URL the way the user agent would and returns where the sign-in service redirects to.
	 */
	private String signIn(String authorizationUrl) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URI(authorizationUrl).toURL().openConnection();
		// The Location points to the app's own scheme and cannot be fetched, so the redirect is
		// read from the header and not followed.
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		String location = connection.getHeaderField("Location");
		connection.disconnect();
		return location;
	}


	private int getResource(String accessToken) throws Exception
	{
		DefaultHttpClient client = new DefaultHttpClient();
		// The factory is registered, the token is set for any scope, and Bearer is preferred, so
		// HttpClient answers the resource's challenge with the token; a rejected token leaves the
		// final status at 401.
		client.getAuthSchemes().register("bearer", new BearerAuthSchemeFactory());
		client.getCredentialsProvider().setCredentials(AuthScope.ANY, new BearerCredentials(accessToken));
		client.getParams().setParameter(AuthPNames.TARGET_AUTH_PREF, Collections.singletonList("Bearer"));
		HttpResponse response = client.execute(new HttpGet(mServer.getUri("/resource")));
		// Reading the body fully releases the connection before the status is returned.
		EntityUtils.toString(response.getEntity());
		return response.getStatusLine().getStatusCode();
	}


	@Test
	public void authorizationCodeFlowGivesTokensThatRefreshAndAuthenticate() throws Exception
	{
		mClient.beginAuthorization(REDIRECT_URI);
		String authorizationUrl = mClient.processRedirect(null);
		assertTrue(authorizationUrl, authorizationUrl.startsWith(mServer.getUri("/authorize") + "?response_type=code&client_id=carddav-sync"));
		assertTrue(authorizationUrl, authorizationUrl.contains("&scope=carddav&state="));

		String redirect = signIn(authorizationUrl);
		assertTrue(redirect, redirect.startsWith(REDIRECT_URI + "?code="));
		// A redirect that completes the flow yields null, meaning there is no further URL to open.
		assertNull(mClient.processRedirect(redirect));

		String accessToken = mClient.getAccessToken();
		String refreshToken = mClient.getRefreshToken();
		assertEquals(3600, mClient.getExpiresIn());
		assertEquals(200, getResource(accessToken));
		assertEquals(401, getResource("not-a-token"));

		mClient.refreshAccessToken(refreshToken);
		String newAccessToken = mClient.getAccessToken();
		assertNotEquals(accessToken, newAccessToken);
		assertEquals(200, getResource(newAccessToken));
	}


	@Test
	public void unknownCodeAndForeignStateAreRefused() throws Exception
	{
		mClient.beginAuthorization(REDIRECT_URI);
		String authorizationUrl = mClient.processRedirect(null);
		// The state is taken from after "&state=" (7 characters) to the end, so it must be the
		// last parameter of the URL.
		String state = authorizationUrl.substring(authorizationUrl.indexOf("&state=") + 7);

		try
		{
			// An extra "x" makes the state differ from the one handed out, and processRedirect
			// throws ProtocolException.
			mClient.processRedirect(REDIRECT_URI + "?code=abc&state=" + state + "x");
			fail("a redirect with a foreign state was taken");
		}
		catch (ProtocolException e)
		{
			// expected
		}

		// With the right state, an unknown code still passes processRedirect; the server's
		// invalid_grant surfaces from getAccessToken as an AuthorizationException.
		assertNull(mClient.processRedirect(REDIRECT_URI + "?code=not-handed-out&state=" + state));
		try
		{
			mClient.getAccessToken();
			fail("tokens for an unknown code");
		}
		catch (AuthorizationException e)
		{
			assertEquals("invalid_grant", e.getError());
		}
	}
}
