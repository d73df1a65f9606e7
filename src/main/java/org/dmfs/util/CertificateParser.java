package org.dmfs.util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.dmfs.logging.Logger;


/**
 * Reads an X.509 certificate from its string form, as stored in the account's "CERT" user data: the PEM text
 * (<code>-----BEGIN CERTIFICATE-----</code>, the Base64 of the DER encoding, <code>-----END CERTIFICATE-----</code>).
 */
public final class CertificateParser
{
	private final static String TAG = "org.dmfs.util.CertificateParser";


	/**
	 * Returns the certificate in the given string, or <code>null</code> if there is none or it can't be read.
	 */
	public static X509Certificate parse(String certificate)
	{
		if (certificate == null)
		{
			return null;
		}
		try
		{
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate.getBytes()));
		}
		catch (CertificateException e)
		{
			Logger.w(TAG, "can't read certificate", e);
			return null;
		}
	}
}
