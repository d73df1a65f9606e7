package org.dmfs.oauth.error;

/**
 * An {@link AuthorizationException} is thrown if the remote side reports back an authorization error.
 * 
 */
public final class AuthorizationException extends Exception
{

	/**
	 * The throwing code always passes a non-null error. The description, URI and state may be
	 * null.
	 */
	private final String state;
	private final String error;
	private final String errorUri;
	private final String errorDescription;


	/**
	 * Creates a new {@link AuthorizationException}.
	 * 
	 * @param error
	 *            Contains the value of error.
	 * @param errorDescription
	 *            Contains the value of error_description.
	 * @param errorUri
	 *            Contains the value of error_uri.
	 * @param state
	 *            Contains the value of state.
	 */
	public AuthorizationException(String error, String errorDescription, String errorUri, String state)
	{
		this.error = error;
		this.errorDescription = errorDescription;
		this.errorUri = errorUri;
		this.state = state;
	}


	/**
	 * Only error is exposed. It holds the raw error code from the response.
	 */
	public final String getError()
	{
		return error;
	}
}
