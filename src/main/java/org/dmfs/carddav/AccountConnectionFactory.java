/*
 * Builds, for one account, a configurator that sets an HTTP client's default proxy from the
 * account's user data; proxy types other than http leave the client unchanged.
 */
package org.dmfs.carddav;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.dmfs.android.authenticator.client.HttpClientConfigurator;


/**
 * Configures the connections of an account as its settings say: an HTTP proxy (user data <code>proxy_type</code> = <code>http</code>,
 * <code>http_proxy_host</code> = host[:port]).
 */
public final class AccountConnectionFactory
{
	public static HttpClientConfigurator create(Context context, Account account)
	{
		AccountManager accountManager = AccountManager.get(context);
		// Read once here, so a proxy changed later only affects configurators created afterwards.
		final String proxyHost = "http".equals(accountManager.getUserData(account, "proxy_type")) ? accountManager.getUserData(account, "http_proxy_host")
			: null;
		return new HttpClientConfigurator()
		{
			@Override
			public void configure(DefaultHttpClient client)
			{
				if (proxyHost != null && proxyHost.length() > 0)
				{
					// "myproxy:3128" splits into host myproxy and port 3128; with no colon, or a
					// leading one, the whole text is the host on port 8080. A non-numeric port
					// makes parseInt throw out of configure.
					int colon = proxyHost.lastIndexOf(':');
					ConnRouteParams.setDefaultProxy(client.getParams(),
						colon > 0 ? new HttpHost(proxyHost.substring(0, colon), Integer.parseInt(proxyHost.substring(colon + 1))) : new HttpHost(proxyHost, 8080));
				}
			}
		};
	}
}
