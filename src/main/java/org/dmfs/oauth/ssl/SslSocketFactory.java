/*
 * Builds an https socket factory for the legacy Apache client whose TLS context judges server
 * certificates only through the given trust manager.
 */
package org.dmfs.oauth.ssl;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An https socket factory that trusts what the given {@link X509TrustManager} trusts.
 * 
 */
@SuppressWarnings("deprecation")
public final class SslSocketFactory extends SSLSocketFactory
{

	public SslSocketFactory(X509TrustManager trustManager) throws IOException
	{
		super(createContext(trustManager).getSocketFactory());
	}


	private static SSLContext createContext(X509TrustManager trustManager) throws IOException
	{
		try
		{
			SSLContext context = SSLContext.getInstance("TLS");
			// Only the given trust manager decides trust; the null key managers and random source
			// let the installed providers supply their defaults.
			context.init(null, new TrustManager[] { trustManager }, null);
			return context;
		}
		catch (NoSuchAlgorithmException e)
		{
			// Both checked setup failures become IOException, so callers handle them like any
			// other connection error.
			throw new IOException("can not create TLS context", e);
		}
		catch (KeyManagementException e)
		{
			throw new IOException("can not create TLS context", e);
		}
	}
}
