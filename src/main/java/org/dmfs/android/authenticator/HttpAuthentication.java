package org.dmfs.android.authenticator;

import android.content.Context;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.DefaultHttpClient;
import org.dmfs.android.authenticator.client.HttpClientConfigurator;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;


/**
 * HTTP authentication with user name and password (if the parameters hold them).
 */
public final class HttpAuthentication implements Authentication
{
	private final UserCredentialsSecret mSecret;


	HttpAuthentication(UserCredentialsSecret secret)
	{
		mSecret = secret;
	}


	/**
	 * Returns what sets these credentials on an HTTP client.
	 */
	public HttpClientConfigurator getHttpAuthenticator(Context context)
	{
		return new HttpClientConfigurator()
		{
			@Override
			public void configure(DefaultHttpClient client)
			{
				if (mSecret != null)
				{
					client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(mSecret.username, mSecret.password));
				}
			}
		};
	}
}
