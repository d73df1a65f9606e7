/*
 * Runs the authorization code grant in three steps. processResponse(null) builds the authorization
 * URL with a random state. Later calls inspect each redirect URL until one arrives that carries a
 * code and a matching state. createTokenRequest then turns the stored code and redirect uri into a
 * token request. The state is fixed at construction, so one instance serves one authorization
 * attempt.
 */
package org.dmfs.oauth.flow;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.dmfs.oauth.ClientCredentials;
import org.dmfs.oauth.OAuthEndpoints;
import org.dmfs.oauth.error.AuthorizationException;
import org.dmfs.oauth.error.ProtocolException;
import org.dmfs.oauth.request.AuthorizationCodeTokenRequest;
import org.dmfs.oauth.request.TokenRequest;

/**
 * An {@link AuthorizationFlow} that uses the authorization code response type.
 * 
 */
public final class AuthorizationCodeFlow extends AuthorizationFlow
{

	private final OAuthEndpoints endpoints;
	/**
	 * Sent in the authorization URL and compared with the state of each parsed redirect.
	 */
	private String state;
	/**
	 * Set only while the last parsed redirect held a code and a matching state, and null
	 * otherwise.
	 */
	private String code;
	private String redirectUri = null;


	/**
	 * Creates a new {@link AuthorizationCodeFlow}.
	 * 
	 * @param credentials
	 *            The {@link ClientCredentials}.
	 * @param scope
	 *            An optional scope.
	 * @param endpoints
	 *            The {@link OAuthEndpoints}.
	 */
	public AuthorizationCodeFlow(ClientCredentials credentials, String scope, OAuthEndpoints endpoints)
	{
		super(credentials, scope);
		this.endpoints = endpoints;
		this.state = generateState();
	}


	/**
	 * Turns 16 random bytes into 32 lowercase hex digits. The mask maps a byte such as -1 to 255,
	 * which formats as "ff", so every byte yields exactly two digits.
	 */
	private static String generateState()
	{
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
		{
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}


	/**
	 * Form-encodes a value as UTF-8, so a space becomes "+" and "/" becomes "%2F". UTF-8 is a
	 * standard Java charset, so the wrapped exception is not expected.
	 */
	private static String encode(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}


	@Override
	public final String processResponse(String url) throws AuthorizationException, ProtocolException
	{

		if (url == null)
		{
			/*
			 * Build the authorization URL: <authorization uri>?response_type=code&client_id=<client_id>
			 * &redirect_uri=<redirect_uri>&scope=<scope>&state=<state>
			 */
			String clientId = credentials.getClientId();
			String authUri = endpoints.getAuthorizationUri().toString();

			StringBuilder sb = new StringBuilder(authUri.length() + clientId.length() + 128);
			sb.append(authUri);
			sb.append("?response_type=code");
			sb.append("&client_id=").append(clientId);
			if (redirectUri != null)
			{
				sb.append("&redirect_uri=").append(encode(redirectUri));
			}
			if (scope != null)
			{
				sb.append("&scope=").append(encode(scope));
			}
			// The state is hex, so it is appended without encoding.
			if (state != null)
			{
				sb.append("&state=").append(state);
			}

			return sb.toString();
		}

		else if (redirectUri != null && !url.startsWith(redirectUri))
		{
			// A URL that does not start with the redirect uri is an intermediate page and is
			// handed back for the user agent to load. With no redirect uri set, every URL is
			// parsed.
			return url;
		}

		// Reads the parameters of the URL's query part.
		List<NameValuePair> params = URLEncodedUtils.parse(URI.create(url), (String) null);
		// Cleared first, so a code from an earlier redirect cannot survive a later one that fails.
		code = null;
		String state = null;
		String error = null;
		String error_description = null;
		String error_uri = null;

		for (NameValuePair param : params)
		{
			String name = param.getName();
			if ("code".equals(name))
			{
				code = param.getValue();
			}
			else if ("error".equals(name))
			{
				error = param.getValue();
			}
			else if ("error_description".equals(name))
			{
				error_description = param.getValue();
			}
			else if ("error_uri".equals(name))
			{
				error_uri = param.getValue();
			}
			else if ("state".equals(name))
			{
				state = param.getValue();
				// A state that differs from the generated one aborts and drops any code already
				// read. For example, in "?code=x&state=y" the code x is discarded.
				if (state != null && !state.equals(this.state))
				{
					code = null;
					throw new ProtocolException("wrong state: " + state + " should be " + this.state);
				}
			}
		}

		// If a redirect holds both, the error wins over the code.
		if (error != null)
		{
			throw new AuthorizationException(error, error_description, error_uri, state);
		}
		if (code != null)
		{
			// A code is accepted only when a state is also present.
			if (state == null)
			{
				code = null;
				throw new ProtocolException("missing state in url " + url);
			}
			// null tells the caller that the flow is done and createTokenRequest may be called.
			return null;
		}

		throw new ProtocolException("neither code nor error found in url " + url);
	}


	@Override
	public final TokenRequest createTokenRequest()
	{
		// Uses the code from the last successful processResponse. If there is none, the code is
		// null and FormEntity leaves it out of the body.
		return new AuthorizationCodeTokenRequest(endpoints.getTokenUri(), code, credentials, redirectUri);
	}


	/**
	 * Set this before processResponse(null), because the same value goes into the authorization
	 * URL, the prefix test on redirects and the token request.
	 */
	public final void setRedirectUri(String redirectUri)
	{
		this.redirectUri = redirectUri;
	}

}
