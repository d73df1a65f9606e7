/*
 * Checks TLS certificate chains with the platform's default trust manager built from the given
 * keystore, and for server chains falls back to a set of leaf certificates added through
 * trustCertificate. Each server check first stores a re-parsed copy of the chain's first
 * certificate, so after a failed handshake a caller can read it with getLastServerCertificate,
 * have it accepted, pass it to trustCertificate and retry. Client checks and accepted issuers come
 * unchanged from the default trust manager.
 */
package org.dmfs.dav;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A X509TrustManager that accepts certificates signed by standard CAs and additionally server certificates that have been explicitly trusted via
 * {@link #trustCertificate(X509Certificate)}.
 *
 */
public class DavX509TrustManager implements X509TrustManager
{
	private final static String TAG = "org.dmfs.dav.DavX509TrustManager";
	private X509TrustManager mStandardTrustManager = null;
	/**
	 * Lookups use X509Certificate equality, which compares encoded forms, so a stored certificate
	 * matches only a byte-identical server certificate.
	 */
	private Set<X509Certificate> mTrustedCerts = new HashSet<X509Certificate>();
	private X509Certificate mLastServerCertificate = null;


	/**
	 * Creates a X509TrustManager based on the given {@link KeyStore}.
	 * 
	 * @param keystore
	 *            A {@link KeyStore}
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public DavX509TrustManager(final KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException
	{
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keystore);
		TrustManager[] trustmanagers = factory.getTrustManagers();
		if (trustmanagers.length == 0)
		{
			throw new NoSuchAlgorithmException("no trust manager found");
		}
		// Only the first manager is used; the cast throws ClassCastException if it is not an
		// X509TrustManager.
		mStandardTrustManager = (X509TrustManager) trustmanagers[0];
	}


	@Override
	public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
	{
		mStandardTrustManager.checkClientTrusted(chain, authType);
	}


	@Override
	public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
	{
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// Stored before the standard check so the certificate is still available when that check
		// throws.
		mLastServerCertificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(chain[0].getEncoded()));

		try
		{
			mStandardTrustManager.checkServerTrusted(chain, authType);
		}
		catch (CertificateException e)
		{
			// Only the leaf certificate is compared; if it was not added, the standard exception
			// is rethrown unchanged.
			if (!mTrustedCerts.contains(mLastServerCertificate))
			{
				throw e;
			}
		}
	}


	public X509Certificate[] getAcceptedIssuers()
	{
		return mStandardTrustManager.getAcceptedIssuers();
	}


	public void trustCertificate(final X509Certificate cert)
	{
		mTrustedCerts.add(cert);
	}


	public X509Certificate getLastServerCertificate()
	{
		return mLastServerCertificate;
	}
}
