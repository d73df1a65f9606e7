/*
 * Lets Apache HttpClient answer a Bearer challenge: processChallenge parses the challenge through
 * the RFC 2617 base class and marks the scheme complete, and authenticate then turns
 * BearerCredentials into an Authorization header that carries the token.
 */
package org.dmfs.oauth.bearer;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AUTH;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.impl.auth.RFC2617Scheme;
import org.apache.http.message.BufferedHeader;
import org.apache.http.util.CharArrayBuffer;

/**
 * A bearer authentication scheme. See RFC 6750 for details.
 * 
 */
public final class BearerAuthScheme extends RFC2617Scheme
{
	private final BearerCredentials credentials = null;
	private boolean complete = false;


	@Override
	public final Header authenticate(Credentials credentials, HttpRequest request)
	{
		// Any other Credentials type is rejected, since only BearerCredentials carries a token.
		if (!(credentials instanceof BearerCredentials))
		{
			throw new IllegalArgumentException("illegal credentials provided");
		}
		BearerCredentials bCredentials = (BearerCredentials) credentials;
		String token = bCredentials.getToken();
		CharArrayBuffer buffer = new CharArrayBuffer(64);
		// Produces "Authorization: Bearer <token>", with the token appended as given and not
		// encoded.
		buffer.append(AUTH.WWW_AUTH_RESP);
		buffer.append(": ");
		buffer.append("Bearer");
		buffer.append(" ");
		buffer.append(token);
		return new BufferedHeader(buffer);
	}


	@Override
	public final String getSchemeName()
	{
		return "Bearer";
	}


	@Override
	public final boolean isComplete()
	{
		return complete;
	}


	@Override
	public final boolean isConnectionBased()
	{
		return false;
	}


	@Override
	public final void processChallenge(Header header) throws MalformedChallengeException
	{
		super.processChallenge(header);
		// Set only after the base class has parsed the header without throwing, so a malformed
		// challenge leaves the scheme incomplete.
		complete = true;
	}

}
