package org.dmfs.android.davpush.store;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.util.Base64;

import java.net.URI;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class AccountInfo
{
	/**
	 * This leaves authorities null. getAuthority, putAuthority and removeAuthority require it to
	 * be set, either by the Account constructor or when an authority is read.
	 */
	public AccountInfo()
	{

	}


	public AccountInfo(Account account)
	{
		accountName = account.name;
		accountType = account.type;
		authorities = new HashMap(8);
	}


	/**
	 * The remote URI to register this account.
	 */
	URI uri;

	/**
	 * A token that identifies this client to the remote service.
	 */
	String clientToken;

	/**
	 * Any optional parameters that may have been received with the subscription. This Map can be {@code null} if no params were received yet.
	 */
	Map params;
	String accountName;
	String accountType;

	/**
	 * A {@link Map} of authority names to subscriptions.
	 */
	Map authorities;


	public final URI getUri()
	{
		return uri;
	}


	public Map getAuthority(String key)
	{
		return (Map) authorities.get(key);
	}


	/**
	 * Returns the names of the authorities with subscriptions.
	 */
	public Set getAuthorities()
	{
		return authorities.keySet();
	}


	public void putAuthority(String key, Map value)
	{
		authorities.put(key, value);
	}


	/**
	 * Generated lazily and then kept. 32 random bytes encode as 43 URL-safe Base64 characters,
	 * with no padding and no line breaks.
	 */
	@SuppressLint("TrulyRandom")
	public String getClientToken()
	{
		if (clientToken == null)
		{
			SecureRandom rnd = new SecureRandom();
			byte[] bytes = new byte[32];
			rnd.nextBytes(bytes);
			clientToken = Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
		}
		return clientToken;
	}


	public final void setUri(URI uri)
	{
		this.uri = uri;
	}


	public void removeAuthority(String name)
	{
		authorities.remove(name);
	}
}
