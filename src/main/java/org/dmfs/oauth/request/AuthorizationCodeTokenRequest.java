/*
 * Builds the POST that exchanges an authorization code for tokens. The client id and secret go in
 * a Basic Authorization header, and a form body carries grant_type=authorization_code, the code
 * and the redirect uri.
 */
package org.dmfs.oauth.request;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.dmfs.oauth.ClientCredentials;

/**
 * An {@link TokenRequest} for a prior obtained authorization code.
 * 
 */
public final class AuthorizationCodeTokenRequest extends TokenRequest
{

	public AuthorizationCodeTokenRequest(URI uri, final String code, final ClientCredentials credentials, final String redirectUri)
	{
		super(uri);

		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(credentials.getClientId(), credentials.getClientSecret());
		Header auth = BasicScheme.authenticate(creds, "UTF-8", false);

		addHeader(auth);
		FormEntity entity = new FormEntity();
		entity.setParameter("grant_type", "authorization_code");
		entity.setParameter("code", code);
		// FormEntity drops parameters whose value is null, so a null redirect uri or code is
		// simply omitted.
		entity.setParameter("redirect_uri", redirectUri);

		setEntity(entity);
	}

}
