/*
 * Hands HttpClient a fresh BearerAuthScheme on each call and ignores params, so every scheme keeps
 * its own completion flag.
 */
package org.dmfs.oauth.bearer;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

/**
 * An {@link AuthSchemeFactory} for {@link BearerAuthScheme}s.
 * 
 */
public final class BearerAuthSchemeFactory implements AuthSchemeFactory
{

	@Override
	public final AuthScheme newInstance(final HttpParams params)
	{
		return new BearerAuthScheme();
	}
}
