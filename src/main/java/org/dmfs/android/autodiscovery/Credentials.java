package org.dmfs.android.autodiscovery;

import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;


/**
 * The credentials entered on the setup screens: user name, auth scheme (e.g. <code>password:</code>), its parameters and the
 * secret.
 */
public final class Credentials
{
	public final String username;

	public final String authScheme;

	public final UserCredentialsSecret secret;

	public final Object authParams;


	Credentials(String username, String authScheme, UserCredentialsSecret secret, Object authParams)
	{
		this.username = username;
		this.authScheme = authScheme;
		this.secret = secret;
		this.authParams = authParams;
	}
}
