/*
 * Forwards the three PushRegistry calls from bound clients unchanged to the PushService it was
 * built with, which it also passes to its superclass.
 */
package org.dmfs.android.davpush;

import android.accounts.Account;

import java.net.URI;
import java.security.KeyStore;
import java.util.Map;

import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.dmfs.android.authenticator.credentials.CredentialsProvider2;

final class PushServiceBinder extends AbstractPushServiceBinder
{
	/**
	 * Every call goes to the service instance that created this binder in its field initializer.
	 */
	final PushService service;

	PushServiceBinder(PushService service)
	{
		super(service);
		this.service = service;
	}


	@Override
	public final String getRegistrationId(Account account)
	{
		return service.getRegistrationId(account);
	}


	@Override
	public final void register(Account account, String authority, String topic, String clientToken, int ttlSeconds)
	{
		service.register(account, authority, topic, clientToken, ttlSeconds);
	}


	@Override
	public final boolean subscribeTopics(Account account, String authority, Map pushTransports,
		URI accessUri, KeyStore trustStore, X509HostnameVerifier hostNameVerifier,
		CredentialsProvider2 credentialsProvider)
	{
		return service.subscribeTopics(account, authority, pushTransports, accessUri, trustStore, hostNameVerifier, credentialsProvider);
	}
}
