package org.dmfs.android.davpush.store;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.dmfs.k.a.a_2;
import org.dmfs.k.c_2;

final class AccountHandler extends a_2
{

	/**
	 * One instance is reused for every authority written. Its fields are overwritten on each
	 * iteration, so the list writer must finish with it before the next entry.
	 */
	private final AuthorityEntry scratchAuthority = new AuthorityEntry();


	@Override
	public Object a(Object caller, org.dmfs.k.a_2 property, Object value, org.dmfs.k.b.a callback)
	{
		AccountInfo account = (AccountInfo) caller;

		if (property == SubscriptionSchema.authorityProperty)
		{
			if (account.authorities == null)
			{
				account.authorities = new HashMap(6);
			}
			AuthorityEntry authority = (AuthorityEntry) value;
			// Only the authority's subscriptions map is kept, keyed by name. A duplicate authority
			// name replaces the earlier map.
			account.authorities.put(authority.name, authority.subscriptions);
			callback.a(SubscriptionSchema.authorityProperty, authority);

		}
		// This is a separate if, not else-if. The authority branch above matches none of the
		// following conditions, so it falls through.
		if (property == SubscriptionSchema.paramsProperty)
		{
			if (account.params != null)
			{
				// merge with the params that have already been set
				account.params.putAll((Map) value);
			}
			else
			{
				account.params = (Map) value;
			}
		}
		else if (property == SubscriptionSchema.subscribedTransportUriKey)
		{
			account.uri = (URI) value;
		}

		return account;
	}


	/**
	 * Reuse clears authorities and params in place. uri and clientToken keep their previous values
	 * unless the next element overrides them.
	 */
	@Override
	public Object a(org.dmfs.k.a_2 property, Object caller, org.dmfs.k.b.a callback)
	{
		AccountInfo account = (AccountInfo) caller;

		if (account != null)
		{
			if (account.authorities != null)
			{
				account.authorities.clear();
			}
			if (account.params != null)
			{
				account.params.clear();
			}
		}
		else
		{
			account = new AccountInfo();
		}
		return account;
	}


	@Override
	public Object a(org.dmfs.k.a_2 property, Object caller, c_2 key, String value, org.dmfs.k.b.a callback)
	{
		AccountInfo account = (AccountInfo) caller;

		if (key == SubscriptionSchema.nameKey)
		{
			account.accountName = value;
		}
		if (key == SubscriptionSchema.typeKey)
		{
			account.accountType = value;
		}
		// The client-id attribute is stored as clientToken, the same value that getClientToken
		// writes back.
		if (key == SubscriptionSchema.clientIdKey)
		{
			account.clientToken = value;
		}

		return account;
	}


	@Override
	public void a(Object value, org.dmfs.k.c.f writer, org.dmfs.k.c.a callback) throws IOException, org.dmfs.k.c.b
	{
		AccountInfo account = (AccountInfo) value;

		writer.a(SubscriptionSchema.nameKey, account.accountName, callback);
		writer.a(SubscriptionSchema.typeKey, account.accountType, callback);
		// getClientToken generates and keeps a token if none exists, so one is always written.
		writer.a(SubscriptionSchema.clientIdKey, account.getClientToken(), callback);
	}


	@Override
	public void a(org.dmfs.k.a_2 property, Object value, org.dmfs.k.c.g listWriter, org.dmfs.k.c.a callback) throws IOException, org.dmfs.k.c.b
	{
		AccountInfo account = (AccountInfo) value;
		// params and the transport URI are written only when authorities is non-null. An account
		// without an authorities map loses them on write.
		if (account.authorities != null)
		{
			for (String key : (Set<String>) account.authorities.keySet())
			{
				scratchAuthority.name = key;
				scratchAuthority.subscriptions = (Map) account.authorities.get(key);

				listWriter.a(SubscriptionSchema.authorityProperty, scratchAuthority, callback);
			}
			if (account.params != null)
			{
				listWriter.a(SubscriptionSchema.paramsProperty, account.params, callback);
			}
			if (account.uri != null)
			{
				listWriter.a(SubscriptionSchema.subscribedTransportUriKey, account.uri, callback);
			}
		}
	}
}
