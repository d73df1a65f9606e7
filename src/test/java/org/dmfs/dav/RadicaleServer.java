package org.dmfs.dav;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Comparator;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;


/**
 * Debian's radicale on 127.0.0.1 on a free port, with a temporary storage folder and htpasswd plain auth for one user.
 * <p>
 * {@link #start(String, String)} starts it, {@link #createAddressbook(String, String)} makes an address book of the user (extended MKCOL),
 * {@link #put(String, String)} and {@link #delete(String)} change cards as another client would, {@link #stop()} stops it and removes the storage.
 */
public final class RadicaleServer
{
	public final String user;
	public final String password;
	public final int port;
	private final File dir;
	private final Process process;
	private final CloseableHttpClient http;


	private RadicaleServer(String user, String password, int port, File dir, Process process)
	{
		this.user = user;
		this.password = password;
		this.port = port;
		this.dir = dir;
		this.process = process;
		BasicCredentialsProvider credentials = new BasicCredentialsProvider();
		credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
		// a plain-HTTP connection manager: the builder's default one needs httpclient's SSL classes, which Android's older
		// org.apache.http classes hide under Robolectric
		http = HttpClients.custom().setDefaultCredentialsProvider(credentials).setConnectionManager(new BasicHttpClientConnectionManager(
			RegistryBuilder.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
	}


	/**
	 * Starts radicale with a single user and waits until it accepts connections.
	 */
	public static RadicaleServer start(String user, String password) throws IOException, InterruptedException
	{
		File dir = Files.createTempDirectory("radicale").toFile();
		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
		{
			port = socket.getLocalPort();
		}
		write(new File(dir, "users"), user + ":" + password + "\n");
		write(new File(dir, "config"), "[server]\nhosts = 127.0.0.1:" + port + "\n[auth]\ntype = htpasswd\nhtpasswd_filename = " + new File(dir, "users")
			+ "\nhtpasswd_encryption = plain\ndelay = 0\n[storage]\nfilesystem_folder = " + new File(dir, "storage") + "\n[logging]\nlevel = warning\n");
		Process process = new ProcessBuilder("radicale", "-C", new File(dir, "config").getPath()).redirectErrorStream(true)
			.redirectOutput(new File(dir, "log")).start();
		for (int i = 0; i < 200; ++i)
		{
			try (Socket socket = new Socket())
			{
				socket.connect(new InetSocketAddress("127.0.0.1", port), 100);
				return new RadicaleServer(user, password, port, dir, process);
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
		return "http://127.0.0.1:" + port + "/";
	}


	/**
	 * @return the URL of the user's principal (which is also the user's address book home set), ending with a slash.
	 */
	public String getUserUrl()
	{
		return getBaseUrl() + user + "/";
	}


	/**
	 * Creates an address book of the user.
	 * 
	 * @return its URL, ending with a slash.
	 */
	public String createAddressbook(String name, String displayName) throws IOException
	{
		String url = getUserUrl() + name + "/";
		HttpEntityEnclosingRequestBase mkcol = new HttpEntityEnclosingRequestBase()
		{
			@Override
			public String getMethod()
			{
				return "MKCOL";
			}
		};
		mkcol.setURI(java.net.URI.create(url));
		mkcol.setEntity(new StringEntity("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:mkcol xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\">"
			+ "<D:set><D:prop><D:resourcetype><D:collection/><C:addressbook/></D:resourcetype><D:displayname>" + displayName
			+ "</D:displayname></D:prop></D:set></D:mkcol>", "application/xml", "UTF-8"));
		execute(mkcol, 201);
		return url;
	}


	/**
	 * PUTs a vCard (created or replaced).
	 * 
	 * @return the ETag of the stored card, unquoted.
	 */
	public String put(String url, String vcard) throws IOException
	{
		HttpPut put = new HttpPut(url);
		put.setEntity(new StringEntity(vcard, "text/vcard", "UTF-8"));
		HttpResponse response = execute(put, 0);
		return response.getFirstHeader("ETag").getValue().replace("\"", "");
	}


	public void delete(String url) throws IOException
	{
		execute(new HttpDelete(url), 200);
	}


	private HttpResponse execute(HttpUriRequest request, int expectedStatus) throws IOException
	{
		HttpResponse response = http.execute(request);
		int status = response.getStatusLine().getStatusCode();
		String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
		if (expectedStatus != 0 && status != expectedStatus || status >= 300)
		{
			throw new IOException(request.getMethod() + " " + request.getURI() + ": " + response.getStatusLine() + " " + body);
		}
		return response;
	}


	/**
	 * Stops radicale and deletes its storage.
	 */
	public void stop() throws IOException, InterruptedException
	{
		http.close();
		process.destroy();
		process.waitFor();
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
