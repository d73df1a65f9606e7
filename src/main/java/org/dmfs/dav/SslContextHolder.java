/*
 * Keeps a trust manager built from a key store plus a set of extra trusted certificates, and
 * creates TLS contexts that use it or, with verification off, a manager that accepts every chain.
 * Replacing the key store rebuilds the manager and re-adds those certificates, so they survive the
 * change.
 */
package org.dmfs.dav;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Holds the trust store and the explicitly trusted certificates and builds SSL contexts from them.
 */
final class SslContextHolder
{
	/**
	 * Trusts every server, used when SSL verification is off.
	 */
	private final static X509TrustManager TRUST_ALL = new X509TrustManager()
	{
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
		{
		}


		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
		{
		}


		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[0];
		}
	};

	private final Set<X509Certificate> trustedCertificates = new HashSet<X509Certificate>();
	private DavX509TrustManager trustManager;


	/**
	 * The constructor sets the manager at once, which addTrustedCertificate and
	 * getLastServerCertificate rely on.
	 */
	SslContextHolder(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException
	{
		setKeyStore(keyStore);
	}


	/**
	 * Uses the given trust store, <code>null</code> for the system's one.
	 */
	void setKeyStore(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException
	{
		trustManager = new DavX509TrustManager(keyStore);
		for (X509Certificate certificate : trustedCertificates)
		{
			trustManager.trustCertificate(certificate);
		}
	}


	public void addTrustedCertificate(X509Certificate certificate)
	{
		// The set ignores a certificate added twice, and the certificate is also handed to the
		// current manager.
		trustedCertificates.add(certificate);
		trustManager.trustCertificate(certificate);
	}


	X509Certificate getLastServerCertificate()
	{
		return trustManager.getLastServerCertificate();
	}


	SSLContext createContext(boolean verify) throws IOException
	{
		try
		{
			SSLContext context = SSLContext.getInstance("TLS");
			// The verify flag picks the trust manager; the null key managers and random source
			// leave those to the provider defaults.
			context.init(null, new TrustManager[] { verify ? trustManager : TRUST_ALL }, null);
			return context;
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("can't create SSL context", e);
		}
	}
}
