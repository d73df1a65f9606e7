package org.dmfs.android.davpush.transport;

import android.accounts.Account;

import java.net.URI;
import java.security.KeyStore;
import java.util.Map;

import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.dmfs.android.authenticator.credentials.CredentialsProvider2;


/**
 * The push service as its clients see it: it keeps the push topics of each account and authority and subscribes them.
 */
public interface PushRegistry
{
	/**
	 * Returns the token that identifies the account's client to the servers, <code>null</code> if the account has no subscriptions.
	 */
	public String getRegistrationId(Account account);


	/**
	 * Stores a topic of the given account and authority.
	 */
	public void register(Account account, String authority, String topic, String clientToken, int ttlSeconds);


	/**
	 * Subscribes the stored topics of the account and authority at the given URI through one of the offered transports.
	 * 
	 * @return <code>false</code> if there was nothing to subscribe or no transport to subscribe with.
	 */
	public boolean subscribeTopics(Account account, String authority, Map pushTransports, URI accessUri, KeyStore trustStore,
		X509HostnameVerifier hostnameVerifier, CredentialsProvider2 credentialsProvider);
}
