package org.dmfs.android.authenticator.client;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Configures the authentication of an HTTP client.
 */
public interface HttpClientConfigurator
{
	public void configure(DefaultHttpClient client);
}
