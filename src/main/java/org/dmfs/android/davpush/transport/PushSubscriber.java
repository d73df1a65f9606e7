package org.dmfs.android.davpush.transport;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import java.net.URI;
import java.security.KeyStore;
import java.util.Map;

import org.apache.http.conn.ssl.X509HostnameVerifier;

public final class PushSubscriber
{
	final private Context context;
	final private Account account;
	final private String clientId;
	private int ttl;

	boolean connected;
	PushRegistry service;

	private final ServiceConnection connection = new PushServiceConnection(this);


	/**
	 * Binding starts in the constructor, but service stays null until the connection delivers it
	 * on the main thread. Called on another thread, getToken and both subscribe methods wait up to
	 * 10 seconds for it, else getToken returns null and both subscribe methods do nothing.
	 */
	public PushSubscriber(Context context, Account account, String clientId)
	{
		this.context = context;
		this.account = account;
		this.clientId = clientId;

		// 604800 seconds is 7 days.
		ttl = 604800;

		Intent intent = new Intent("org.dmfs.intent.PUSH_SUBSCRIBE");
		// Restricting the intent to this app's own package keeps the bind from resolving to a
		// service in another app.
		intent.setPackage(context.getPackageName());
		connected = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}


	public String getToken(Account account)
	{
		if (waitForService() == null)
		{
			return null;
		}
		return service.getRegistrationId(account);
	}


	public void resetTtl()
	{
		// Math.max of these two constants always yields 604800, one week.
		ttl = Math.max(604800, 3600);
	}


	public void subscribe(String topic)
	{
		if (waitForService() != null)
		{
			// The fourth argument is passed as null here.
			service.register(account, clientId, topic, null, ttl);
		}
	}


	public void subscribeWithTransport(Map params, URI uri, KeyStore tlsClientKeyStore, X509HostnameVerifier verifier,
		org.dmfs.android.authenticator.credentials.CredentialsProvider2 credentialProvider)
	{
		if (waitForService() != null)
		{
			service.subscribeTopics(account, clientId, params, uri, tlsClientKeyStore, verifier, credentialProvider);
		}
	}


	private synchronized PushRegistry waitForService()
	{
		if (service == null && connected && Looper.myLooper() != Looper.getMainLooper())
		{
			try
			{
				wait(10000);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		return service;
	}


	/**
	 * This only unbinds when connected (bound) is set. Clearing service afterwards turns later token and
	 * subscribe calls into no-ops.
	 */
	public void disconnect()
	{
		if (connected)
		{
			context.unbindService(connection);
			connected = false;
			service = null;
		}
	}

}
