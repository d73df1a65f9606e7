package org.dmfs.oauth.flow;

import org.dmfs.oauth.ClientCredentials;
import org.dmfs.oauth.error.AuthorizationException;
import org.dmfs.oauth.error.ProtocolException;
import org.dmfs.oauth.request.TokenRequest;

/**
 * An OAuth 2 authorization flow.
 * 
 */
public abstract class AuthorizationFlow
{
	/**
	 * The credentials of the client.
	 */
	final ClientCredentials credentials;
	/**
	 * The scope to use.
	 */
	final String scope;


	/**
	 * Creates a new {@link AuthorizationFlow}.
	 * 
	 * @param credentials
	 *            The {@link ClientCredentials}.
	 * @param scope
	 *            The scope that will be used in all requests. It may be <code>null</code> if no scope is used.
	 */
	public AuthorizationFlow(ClientCredentials credentials, String scope)
	{
		// The fields are package-private so that subclasses in this package read them directly.
		// scope may be null. The authorization code flow then leaves it out of the authorization
		// URL, and the code exchange never sends it.
		this.credentials = credentials;
		this.scope = scope;
	}


	/**
	 * Process an URL returned by a redirect.
	 * 
	 * @param url
	 *            The URL to process or <code>null</code> to start the authorization process.
	 * @return An URL to load or <code>null</code> if the process is completed.
	 * 
	 * @throws ProtocolException
	 *             If an protocol error occurs.
	 * @throws AuthorizationException
	 *             If the remote side reports an authorization error, e.g. access denied by a user.
	 */
	public abstract String processResponse(String url) throws AuthorizationException, ProtocolException;


	/**
	 * Return a new {@link TokenRequest} that can be used to obtain an access token from the remote side.
	 * 
	 * @return A new {@link TokenRequest}.
	 */
	public abstract TokenRequest createTokenRequest();

}
