/*
 * Bound service that loads a list of HandlerConfig entries from an XML resource named in its own
 * manifest meta-data. Bound clients then use those entries to run discovery or look up a server.
 * onCreate fills the shared services list and sets up the HttpClientPool held in logger. discover
 * and findServer both walk that list in order, so they only see what onCreate loaded.
 */
package org.dmfs.android.autodiscovery;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.IBinder;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.impl.client.DefaultHttpClient;
import org.dmfs.android.asd.handler.DiscoveryCallback;
import org.dmfs.android.asd.handler.HandlerConfig;
import org.dmfs.android.asd.handler.HandlerSchema;
import org.dmfs.android.authenticator.Authentication;
import org.dmfs.android.authenticator.Authenticators;
import org.dmfs.android.authenticator.HttpAuthentication;
import org.dmfs.android.xml.AndroidXmlContext;
import org.dmfs.http.HttpClientFactory;
import org.dmfs.http.HttpClientPool;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.pull.XmlObjectPull;

public class DiscoveryService extends Service implements DiscoveryInterface
{
	/**
	 * Starts as an empty list, so with no config both loops run zero times and discover always
	 * reaches the callback.
	 */
	private List services = new ArrayList();
	/**
	 * Created once per service instance and handed to every client from onBind.
	 */
	private IBinder binder = new DiscoveryBinder(this);
	private HttpClientPool logger;


	@Override
	public IBinder onBind(Intent arg0)
	{
		return binder;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		try
		{
			// The handler list comes from service meta-data. If the key is absent (0) or parsing
			// throws, services stays empty.
			ServiceInfo serviceInfo = getPackageManager().getServiceInfo((new ComponentName(this, DiscoveryService.class)), PackageManager.GET_META_DATA);
			int resourceId = serviceInfo.metaData.getInt("org.dmfs.asd.HANDLER_CONFIG", 0);
			if (resourceId != 0)
			{
				XmlResourceParser parser = getResources().getXml(resourceId);
				XmlObjectPull builder = new XmlObjectPull(parser, new AndroidXmlContext(this, null));
				builder.register(HandlerSchema.DESCRIPTOR);
				// The unchecked cast assumes the pulled HANDLER_LIST object is a List.
				services = (List) builder.pull(HandlerConfig.HANDLER_LIST, null, new ParseContext());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Sits outside the try block, so the pool is initialised even when loading the handler
		// config failed.
		logger = new HttpClientPool();
		logger.setName("autodiscovery");
		logger.init();
	}


	@Override
	public void discover(CredentialsFuture descriptor, DiscoveryCallback callback)
			throws InterruptedException, TimeoutException
	{
		boolean success = false;
		try
		{
			final HttpClientFactory hcf = logger.getClientFactory();
			// authenticate the HTTP client if credentials are given
			if (descriptor != null)
			{
				// Waits up to 30000 ms for the credentials. A TimeoutException or
				// InterruptedException leaves the method uncaught, so the callback is not called.
				Credentials c = descriptor.awaitResult(30000l, TimeUnit.MILLISECONDS);
				// authScheme picks the authenticator and authParams configure it; only an
				// HttpAuthentication is applied to the pool's client.
				Authentication authenticator = Authenticators.get(this, c.authScheme).getAuthentication(c.authParams);
				if (authenticator instanceof HttpAuthentication)
				{
					((HttpAuthentication) authenticator).getHttpAuthenticator(this).configure((DefaultHttpClient) hcf.getClient());
				}
			}
			for (HandlerConfig service : (List<HandlerConfig>) services)
			{
				// |= does not short-circuit, so every handler runs and success ends true if any
				// one returned true.
				success |= service.getHandler().discover();
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
		}
		// The callback fires only when no handler succeeded, including an empty list or a caught
		// key store or algorithm exception before the loop.
		if (!success)
		{
			callback.onDiscoveryFinished(descriptor);
		}
	}


	@Override
	public String findServer(String email)
	{
		String domain = extractDomain(email);
		String server;
		// Returns the first non-null server in list order, or null when no handler has one.
		for (HandlerConfig service : (List<HandlerConfig>) services)
		{
			if ((server = service.getHandler().getServer()) != null)
			{
				return server;
			}
		}
		return null;
	}


	/**
	 * Returns the part after the '@' if the address contains a '@' that's not the last character and a '.', <code>null</code> otherwise.
	 */
	@Override
	public String extractDomain(String emailAddress)
	{
		int pos = emailAddress.indexOf('@');
		if (pos < 0 || pos == emailAddress.length() - 1 || emailAddress.indexOf('.') < 0)
		{
			return null;
		}
		return emailAddress.substring(pos + 1);
	}
}
