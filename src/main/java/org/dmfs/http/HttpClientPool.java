package org.dmfs.http;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;


/**
 * A named pool of HTTP connections for http and https; {@link #getClientFactory()} gives its clients.
 */
public final class HttpClientPool
{
	private String mName;

	private SchemeRegistry mSchemeRegistry;


	public void setName(String name)
	{
		mName = name;
	}


	/**
	 * Sets up the schemes; call before {@link #getClientFactory()}.
	 */
	public void init()
	{
		mSchemeRegistry = new SchemeRegistry();
		mSchemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		mSchemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	}


	SchemeRegistry getSchemeRegistry()
	{
		return mSchemeRegistry;
	}


	public HttpClientFactory getClientFactory()
	{
		return new HttpClientFactory(this);
	}
}
