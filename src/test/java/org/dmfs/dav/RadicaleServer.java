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
import java.util.Base64;
import java.util.Comparator;


/**
 * Debian's radicale on 127.0.0.1 on a free port, with a temporary storage folder and htpasswd plain auth for one user.
 * <p>
 * {@link #start(String, String)} starts it, {@link #createAddressbook(String, String)} makes an address book of the user (in the storage folder),
 * {@link #put(String, String)} and {@link #delete(String)} change cards as another client would, {@link #stop()} stops it and removes the storage.
 */
public final class RadicaleServer
{
	public final String user;
	public final String password;
	public final int port;
	private final File dir;
	private final Process process;


	private RadicaleServer(String user, String password, int port, File dir, Process process)
	{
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
	 * Creates an address book of the user in the storage folder.
	 * 
	 * @return its URL, ending with a slash.
	 */
	public String createAddressbook(String name, String displayName) throws IOException
	{
		File collection = new File(dir, "storage/collection-root/" + user + "/" + name);
		collection.mkdirs();
		write(new File(collection, ".Radicale.props"), "{\"D:displayname\": \"" + displayName + "\", \"tag\": \"VADDRESSBOOK\"}");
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


	public void delete(String url) throws IOException
	{
		check(open(url, "DELETE"));
	}


	private HttpURLConnection open(String url, String method) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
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
	 * Stops radicale and deletes its storage.
	 */
	public void stop() throws IOException, InterruptedException
	{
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
