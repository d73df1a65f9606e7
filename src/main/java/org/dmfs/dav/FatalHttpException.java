package org.dmfs.dav;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

/**
 * An SSL error that retrying can't solve, e.g. an untrusted certificate. It carries the certificate the server presented, if any.
 */
public class FatalHttpException extends SSLException
{
	private final X509Certificate certificate;


	FatalHttpException(String message, Throwable cause, X509Certificate certificate)
	{
		super(message, cause);
		this.certificate = certificate;
	}


	public final X509Certificate getCertificate()
	{
		return certificate;
	}
}
