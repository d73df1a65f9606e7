package org.dmfs.oauth;

/**
 * The credentials of a OAuth 2 client.
 * 
 */
public interface ClientCredentials
{

	/**
	 * Return the client id.
	 */
	public String getClientId();


	/**
	 * Return the client secret.
	 */
	public String getClientSecret();

}
