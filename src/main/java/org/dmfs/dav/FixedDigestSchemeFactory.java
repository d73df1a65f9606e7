/*
 * Creates a new FixedDigestScheme on every call and ignores the given HttpParams.
 */
package org.dmfs.dav;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

/**
 * A factory for {@link FixedDigestScheme}s.
 *
 */
public class FixedDigestSchemeFactory implements AuthSchemeFactory
{

	/**
	 * @see org.apache.http.impl.auth.DigestSchemeFactory
	 */
	@Override
	public AuthScheme newInstance(HttpParams params)
	{
		return new FixedDigestScheme();
	}
}
