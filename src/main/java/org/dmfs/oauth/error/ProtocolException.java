package org.dmfs.oauth.error;

/**
 * A {@link ProtocolException} is thrown if the remote side violates the OAuth 2 protocol, e.g. by an unreadable
 * response, or if a redirect doesn't match the flow.
 * 
 */
public final class ProtocolException extends Exception
{
	private static final long serialVersionUID = 1L;


	public ProtocolException(String message)
	{
		super(message);
	}


	public ProtocolException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
