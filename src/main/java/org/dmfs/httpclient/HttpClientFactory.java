package org.dmfs.httpclient;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;


/**
 * Makes {@link ManagedHttpClient}s with the same name, authentication schemes, trust store and host name verifier.
 */
public final class HttpClientFactory
{
	private final List<AuthSchemeFactory> mAuthSchemeFactories = new ArrayList<AuthSchemeFactory>();
	private String mName;
	private HttpParams mParams;
	private KeyStore mTrustStore;
	private X509HostnameVerifier mHostnameVerifier;


	public void addAuthSchemeFactory(AuthSchemeFactory factory)
	{
		mAuthSchemeFactories.add(factory);
	}


	/**
	 * Sets the name the clients send as their user agent.
	 */
	public void setName(String name)
	{
		mName = name;
	}


	/**
	 * Sets up the parameters of the clients. Call it once the name is set.
	 */
	public void initialize()
	{
		mParams = new BasicHttpParams();
		HttpProtocolParams.setUserAgent(mParams, mName);
	}


	/**
	 * Sets the trusted certificates of the clients made from now on, <code>null</code> for the system's.
	 */
	public void setTrustStore(KeyStore trustStore)
	{
		mTrustStore = trustStore;
	}


	/**
	 * Sets the host name verifier of the clients made from now on, <code>null</code> for the default one.
	 */
	public void setHostnameVerifier(X509HostnameVerifier hostnameVerifier)
	{
		mHostnameVerifier = hostnameVerifier;
	}


	public ManagedHttpClient create() throws NoSuchAlgorithmException, KeyStoreException
	{
		SSLSocketFactory sslSocketFactory;
		try
		{
			sslSocketFactory = new SSLSocketFactory(mTrustStore);
		}
		catch (KeyManagementException e)
		{
			throw new KeyStoreException("can't use trust store", e);
		}
		catch (UnrecoverableKeyException e)
		{
			throw new KeyStoreException("can't use trust store", e);
		}
		if (mHostnameVerifier != null)
		{
			sslSocketFactory.setHostnameVerifier(mHostnameVerifier);
		}
		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemes.register(new Scheme("https", sslSocketFactory, 443));
		return new ManagedHttpClient(schemes, mParams, mAuthSchemeFactories);
	}
}
