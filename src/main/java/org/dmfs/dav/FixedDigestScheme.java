package org.dmfs.dav;

import org.apache.http.impl.auth.DigestScheme;

/**
 * A {@link DigestScheme} that normalizes the case of an MD5 "algorithm" parameter sent by the server.
 *
 */
public class FixedDigestScheme extends DigestScheme
{

	/**
	 * @see org.apache.http.auth.params.AuthParams
	 * @see org.apache.http.impl.auth.DigestScheme
	 * 
	 */
	@Override
	public String getParameter(String name)
	{
		String param = super.getParameter(name);
		// Any case of "MD5", such as "md5", is returned as "MD5". Other parameters and algorithm
		// values pass through unchanged.
		if (("algorithm".equals(name)) && ("MD5".equalsIgnoreCase(param)))
			return "MD5";
		return param;
	}

}
