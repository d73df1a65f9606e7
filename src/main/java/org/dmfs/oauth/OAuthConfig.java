package org.dmfs.oauth;

/**
 * An OAuth configuration contains everything the {@link OAuth2Client} needs.
 * 
 */
public abstract class OAuthConfig
{

	/**
	 * Return the {@link ClientCredentials} for the OAuth 2 client.
	 * 
	 * @param clientId
	 *            A client id.
	 * 
	 * @return The client credentials.
	 */
	public abstract ClientCredentials getCredentials(String clientId);


	/**
	 * Return an {@link OAuthEndpoints} for the given account name.
	 * 
	 * @param accountName
	 *            An account name.
	 * 
	 * @return An {@link OAuthEndpoints}.
	 */
	public abstract OAuthEndpoints getEndpoints(String accountName);


	/**
	 * Return the value of a named setting.
	 * 
	 * @param settingName
	 *            The name of the setting.
	 * 
	 * @return The value of the setting.
	 */
	public abstract String getSetting(String settingName);

}
