package org.dmfs.android.davpush.transport;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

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
	 * Binding starts in the constructor, but service stays null until the connection delivers it.
	 * Until then getToken returns null and both subscribe methods do nothing.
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
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}


	public String getToken(Account account)
	{
		if (service == null)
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
		if (service != null)
		{
			// The fourth argument is passed as null here.
			service.register(account, clientId, topic, null, ttl);
		}
	}


	public void subscribeWithTransport(Map params, URI uri, KeyStore tlsClientKeyStore, X509HostnameVerifier verifier,
		org.dmfs.android.authenticator.credentials.CredentialsProvider2 credentialProvider)
	{
		if (service != null)
		{
			service.subscribeTopics(account, clientId, params, uri, tlsClientKeyStore, verifier, credentialProvider);
		}
	}


	/**
	 * This only unbinds when connected is set. Clearing service afterwards turns later token and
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
