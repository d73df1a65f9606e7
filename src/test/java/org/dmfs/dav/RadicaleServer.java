package org.dmfs.dav;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Comparator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;


/**
 * Debian's radicale on 127.0.0.1 on a free port, with a temporary storage folder and htpasswd plain auth for one user.
 * <p>
 * {@link #start(String, String)} starts it, {@link #createAddressbook(String, String, String...)} makes an address book of the user (in the storage
 * folder), {@link #put(String, String)} and {@link #delete(String)} change cards as another client would, {@link #putFile(String, byte[])} stores a file
 * it serves as it is to the user, {@link #log()} is what it logged, {@link #stop()} stops it and removes the storage.
 * {@link #startTls(String, String, String)} serves https with a new self-signed certificate ({@link #getCertificate()}), which its own requests trust.
 */
public final class RadicaleServer
{
	public final String user;
	public final String password;
	public final int port;
	private final File dir;
	private final Process process;
	private final X509Certificate certificate;


	private RadicaleServer(String user, String password, int port, File dir, Process process, X509Certificate certificate)
	{
		this.certificate = certificate;
		this.user = user;
		this.password = password;
		this.port = port;
		this.dir = dir;
		this.process = process;
	}


	/**
	 * Starts radicale with a single user and waits until it accepts connections.
	 */
	public static RadicaleServer start(String user, String password) throws IOException, InterruptedException
	{
		return start(user, password, null);
	}


	/**
	 * Starts radicale with https, its certificate is self-signed for the given host name (for 127.0.0.1 also for localhost: httpclient 4.5 hands
	 * the socket factory the reverse lookup of the address).
	 */
	public static RadicaleServer startTls(String user, String password, String host) throws IOException, InterruptedException
	{
		return start(user, password, host);
	}


	private static RadicaleServer start(String user, String password, String tlsHost) throws IOException, InterruptedException
	{
		File dir = Files.createTempDirectory("radicale").toFile();
		String ssl = "";
		X509Certificate certificate = null;
		if (tlsHost != null)
		{
			Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=" + tlsHost,
				"-addext", "subjectAltName=" + ("127.0.0.1".equals(tlsHost) ? "IP:127.0.0.1,DNS:localhost" : "DNS:" + tlsHost), "-keyout", new File(dir, "key.pem").getPath(),
				"-out", new File(dir, "cert.pem").getPath()).redirectErrorStream(true).redirectOutput(new File(dir, "openssl.log")).start();
			if (openssl.waitFor() != 0)
			{
				throw new IOException("openssl failed: " + new String(Files.readAllBytes(new File(dir, "openssl.log").toPath())));
			}
			try (java.io.InputStream in = new java.io.FileInputStream(new File(dir, "cert.pem")))
			{
				certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			}
			catch (java.security.cert.CertificateException e)
			{
				throw new IOException(e);
			}
			ssl = "ssl = True\ncertificate = " + new File(dir, "cert.pem") + "\nkey = " + new File(dir, "key.pem") + "\n";
		}
		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
		{
			port = socket.getLocalPort();
		}
		write(new File(dir, "users"), user + ":" + password + "\n");
		write(new File(dir, "config"), "[server]\nhosts = 127.0.0.1:" + port + "\n" + ssl + "[auth]\ntype = htpasswd\nhtpasswd_filename = " + new File(dir, "users")
			+ "\nhtpasswd_encryption = plain\ndelay = 0\n[storage]\nfilesystem_folder = " + new File(dir, "storage") + "\n[web]\ntype = radicale_files\n[logging]\nlevel = debug\n");
		// radicale's web module, serving the files of putFile under /.web/ to the user; it also lets a property of createAddressbook
		// hold XML (radicale keeps properties as text): a value that starts with '<' is answered as child elements
		write(new File(dir, "radicale_files.py"), "from radicale import httputils, web\nfrom radicale.app import propfind\nimport xml.etree.ElementTree as ET\n"
			+ "_response = propfind.xml_propfind_response\ndef _xml_values(*args, **kwargs):\n    response = _response(*args, **kwargs)\n"
			+ "    for element in response.iter():\n        if element.text and element.text.startswith('<'):\n"
			+ "            element.extend(ET.fromstring('<x>' + element.text + '</x>'))\n            element.text = None\n    return response\n"
			+ "propfind.xml_propfind_response = _xml_values\nclass Web(web.BaseWeb):\n    def get(self, environ, base_prefix, path, user):\n"
			+ "        if not user:\n            return 401, {'WWW-Authenticate': 'Basic realm=\"files\"'}, None\n"
			+ "        return httputils.serve_folder('" + new File(dir, "files") + "', base_prefix, path)\n");
		ProcessBuilder builder = new ProcessBuilder("radicale", "-C", new File(dir, "config").getPath());
		builder.environment().put("PYTHONPATH", dir.getPath());
		Process process = builder.redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
		for (int i = 0; i < 200; ++i)
		{
			try (Socket socket = new Socket())
			{
				socket.connect(new InetSocketAddress("127.0.0.1", port), 100);
				return new RadicaleServer(user, password, port, dir, process, certificate);
			}
			catch (IOException e)
			{
				if (!process.isAlive())
				{
					break;
				}
				Thread.sleep(50);
			}
		}
		process.destroy();
		throw new IOException("radicale did not start: " + new String(Files.readAllBytes(new File(dir, "log").toPath())));
	}


	/**
	 * @return the server's root URL, ending with a slash.
	 */
	public String getBaseUrl()
	{
		return (certificate == null ? "http" : "https") + "://127.0.0.1:" + port + "/";
	}


	/**
	 * @return the server's self-signed certificate, <code>null</code> without https.
	 */
	public X509Certificate getCertificate()
	{
		return certificate;
	}


	/**
	 * @return the URL of the user's principal (which is also the user's address book home set), ending with a slash.
	 */
	public String getUserUrl()
	{
		return getBaseUrl() + user + "/";
	}


	/**
	 * Creates an address book of the user in the storage folder.
	 * 
	 * @param properties
	 *            more properties it answers, in pairs: the name as <code>{namespace}name</code>, the value as text or XML (with single quotes).
	 * @return its URL, ending with a slash.
	 */
	public String createAddressbook(String name, String displayName, String... properties) throws IOException
	{
		File collection = new File(dir, "storage/collection-root/" + user + "/" + name);
		collection.mkdirs();
		StringBuilder more = new StringBuilder();
		for (int i = 0; i < properties.length; i += 2)
		{
			more.append(", \"").append(properties[i]).append("\": \"").append(properties[i + 1]).append('"');
		}
		write(new File(collection, ".Radicale.props"), "{\"D:displayname\": \"" + displayName + "\", \"tag\": \"VADDRESSBOOK\"" + more + "}");
		return getUserUrl() + name + "/";
	}


	/**
	 * PUTs a vCard (created or replaced).
	 * 
	 * @return the ETag of the stored card, unquoted.
	 */
	public String put(String url, String vcard) throws IOException
	{
		HttpURLConnection connection = open(url, "PUT");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/vcard; charset=utf-8");
		try (OutputStream out = connection.getOutputStream())
		{
			out.write(vcard.getBytes(StandardCharsets.UTF_8));
		}
		check(connection);
		return connection.getHeaderField("ETag").replace("\"", "");
	}


	/**
	 * Stores a file radicale serves as it is (e.g. an image).
	 * 
	 * @return its URL.
	 */
	public String putFile(String name, byte[] content) throws IOException
	{
		File files = new File(dir, "files");
		files.mkdirs();
		Files.write(new File(files, name).toPath(), content);
		return getBaseUrl() + ".web/" + name;
	}


	public void delete(String url) throws IOException
	{
		check(open(url, "DELETE"));
	}


	private HttpURLConnection open(String url, String method) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (connection instanceof HttpsURLConnection)
		{
			try
			{
				KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
				store.load(null, null);
				store.setCertificateEntry("radicale", certificate);
				TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trust.init(store);
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, trust.getTrustManagers(), null);
				((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
			}
			catch (GeneralSecurityException e)
			{
				throw new IOException(e);
			}
		}
		connection.setRequestMethod(method);
		connection.setRequestProperty("Authorization",
			"Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		return connection;
	}


	private static void check(HttpURLConnection connection) throws IOException
	{
		int status = connection.getResponseCode();
		if (status >= 300)
		{
			throw new IOException(connection.getRequestMethod() + " " + connection.getURL() + ": " + status);
		}
	}


	/**
	 * @return what radicale logged so far, with the headers of each request.
	 */
	public String log() throws IOException
	{
		return new String(Files.readAllBytes(new File(dir, "log").toPath()), StandardCharsets.UTF_8);
	}


	/**
	 * Stops radicale and deletes its storage.
	 */
	public void stop() throws IOException, InterruptedException
	{
		process.destroy();
		if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS))
		{
			process.destroyForcibly().waitFor();
		}
		Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
	}


	private static void write(File file, String content) throws IOException
	{
		try (Writer writer = new FileWriter(file))
		{
			writer.write(content);
		}
	}
}
