/*
 * Builds the POST that trades a refresh token for new tokens. The client is authenticated with a
 * Basic Authorization header built from its id and secret, and a form body sends
 * grant_type=refresh_token with the old token.
 */
package org.dmfs.oauth.request;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.dmfs.oauth.ClientCredentials;

/**
 * An {@link TokenRequest} to refresh a previously obtained refresh or access token.
 * 
 *
 */
public final class RefreshTokenRequest extends TokenRequest
{

	public RefreshTokenRequest(URI uri, final String oldToken, final ClientCredentials credentials, final String scope, final String redirectUri)
	{
		super(uri);

		final UsernamePasswordCredentials creds = new UsernamePasswordCredentials(credentials.getClientId(), credentials.getClientSecret());
		final Header auth = BasicScheme.authenticate(creds, "UTF-8", false);

		this.addHeader(auth);

		final FormEntity entity = new FormEntity();
		entity.setParameter("grant_type", "refresh_token");
		entity.setParameter("refresh_token", oldToken);
		// Scope and redirect uri are sent only when given. A null value would also be dropped by
		// FormEntity.
		if (scope != null)
		{
			entity.setParameter("scope", scope);
		}
		if (redirectUri != null)
		{
			entity.setParameter("redirect_uri", redirectUri); // Yahoo
		}

		this.setEntity(entity);
	}
}
