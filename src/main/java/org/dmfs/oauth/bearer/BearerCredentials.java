package org.dmfs.oauth.bearer;

import java.security.Principal;

import org.apache.http.auth.Credentials;

/**
 * A {@link Credentials} that uses a Bearer authentication token.
 * 
 */
public final class BearerCredentials implements Credentials
{
	private final String token;


	/**
	 * Creates a new {@link BearerCredentials}.
	 * 
	 * @param token
	 *            The bearer token.
	 */
	public BearerCredentials(String token)
	{
		this.token = token;
	}


	/**
	 * @return The token.
	 */
	public final String getToken()
	{
		return token;
	}


	/**
	 * A bearer token has no password or user principal. Code that needs the token casts to this
	 * class and calls getToken.
	 */
	@Override
	public final String getPassword()
	{
		return null;
	}


	@Override
	public final Principal getUserPrincipal()
	{
		return null;
	}

}
