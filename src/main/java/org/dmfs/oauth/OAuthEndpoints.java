package org.dmfs.oauth;

import java.net.URI;

/**
 * A collection of OAuth 2 endpoints.
 * 
 */
public interface OAuthEndpoints
{
	/**
	 * Base of the authorization URL. Parameters are appended after a '?'.
	 */
	public URI getAuthorizationUri();


	/**
	 * Used for both the code exchange and the refresh request.
	 */
	public URI getTokenUri();

}
