/*
 * Makes the TLS sockets of the HTTP client from an SSL socket factory that is built lazily from
 * the SslContextHolder and cached until reset. Changing the trust store or the verification flag
 * drops the cached factory, so the next socket uses the new settings. Both plain connects and
 * layered sockets over an existing connection go through verify. verify runs the handshake, checks
 * the host name when verification is on, and turns certificate failures into a FatalHttpException.
 */
package org.dmfs.dav;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The https socket factory of {@link DavClient}: trusts the trust store of its {@link SslContextHolder} and the certificates added to it, verifies the host
 * name, or trusts every server when verification is off.
 */
final class CustomSslSocketFactory implements LayeredSocketFactory
{
	private final SslContextHolder holder;
	private X509HostnameVerifier hostnameVerifier = new BrowserCompatHostnameVerifier();
	private boolean verify;
	private SSLSocketFactory factory;


	CustomSslSocketFactory(SslContextHolder holder)
	{
		this.holder = holder;
	}


	/**
	 * Drops the current SSL context, the next connection gets a new one.
	 */
	void reset()
	{
		factory = null;
	}


	void setKeyStore(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException
	{
		holder.setKeyStore(keyStore);
		reset();
	}


	void setHostnameVerifier(X509HostnameVerifier hostnameVerifier)
	{
		// No reset is needed because the verifier is applied to each socket in verify, not stored
		// in the context.
		this.hostnameVerifier = hostnameVerifier;
	}


	void setVerification(boolean verify)
	{
		this.verify = verify;
		reset();
	}


	SslContextHolder getSslContextHolder()
	{
		return holder;
	}


	private SSLSocketFactory getFactory() throws IOException
	{
		if (factory == null)
		{
			factory = holder.createContext(verify).getSocketFactory();
		}
		return factory;
	}


	@Override
	public Socket createSocket() throws IOException
	{
		return getFactory().createSocket();
	}


	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException
	{
		// A socket passed in by the caller stays the caller's: on failure only a socket created
		// here is closed.
		SSLSocket socket = (SSLSocket) (sock != null ? sock : createSocket());
		try
		{
			if (localAddress != null || localPort > 0)
			{
				// A negative local port means none and becomes 0, letting the system pick one.
				socket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
			}
			// Both timeouts come from the connection parameters; a value of 0 there means no
			// timeout.
			socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
			socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		}
		catch (IOException e)
		{
			if (sock == null)
			{
				socket.close();
			}
			throw e;
		}
		return verify(socket, host);
	}


	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		return verify((SSLSocket) getFactory().createSocket(socket, host, port, autoClose), host);
	}


	@Override
	public boolean isSecure(Socket sock)
	{
		return true;
	}


	/**
	 * Runs the handshake and checks the host name. An untrusted certificate ends in a {@link FatalHttpException} that carries it.
	 */
	private Socket verify(SSLSocket socket, String host) throws IOException
	{
		try
		{
			socket.startHandshake();
			// With verification off the host name is not checked.
			if (verify && hostnameVerifier != null)
			{
				hostnameVerifier.verify(host, socket);
			}
			return socket;
		}
		catch (SSLHandshakeException e)
		{
			socket.close();
			Throwable cause = e;
			// Walks the cause chain for a CertificateException. Only such a failure becomes a
			// FatalHttpException carrying the server's last certificate; other handshake errors
			// are rethrown as they are.
			while (cause != null && !(cause instanceof CertificateException))
			{
				cause = cause.getCause();
			}
			if (cause != null)
			{
				throw new FatalHttpException(e.getMessage(), cause, holder.getLastServerCertificate());
			}
			throw e;
		}
		catch (IOException e)
		{
			socket.close();
			throw e;
		}
	}
}
