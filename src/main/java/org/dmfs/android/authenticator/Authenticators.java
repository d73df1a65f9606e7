package org.dmfs.android.authenticator;

import android.content.Context;

import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;


/**
 * The authentications of the auth schemes (<code>password:</code>, <code>http:</code>: HTTP user name and password).
 */
public final class Authenticators
{
	private final String mScheme;


	private Authenticators(String scheme)
	{
		mScheme = scheme;
	}


	public static Authenticators get(Context context, String scheme)
	{
		return new Authenticators(scheme);
	}


	/**
	 * Returns the {@link Authentication} of this scheme with the given parameters, <code>null</code> for an unknown scheme.
	 */
	public Authentication getAuthentication(Object params)
	{
		if ("password:".equals(mScheme) || "http:".equals(mScheme))
		{
			return new HttpAuthentication(params instanceof UserCredentialsSecret ? (UserCredentialsSecret) params : null);
		}
		return null;
	}
}
