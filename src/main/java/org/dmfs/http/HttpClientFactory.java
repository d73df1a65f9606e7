package org.dmfs.http;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;


/**
 * Hands out the HTTP client of an {@link HttpClientPool}.
 */
public final class HttpClientFactory
{
	private final HttpClientPool mPool;

	private DefaultHttpClient mClient;


	HttpClientFactory(HttpClientPool pool)
	{
		mPool = pool;
	}


	/**
	 * Returns the client, created on first use with the pool's connection manager.
	 */
	public synchronized HttpClient getClient() throws NoSuchAlgorithmException, KeyStoreException
	{
		if (mClient == null)
		{
			HttpParams params = new BasicHttpParams();
			mClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mPool.getSchemeRegistry()), params);
		}
		return mClient;
	}
}
