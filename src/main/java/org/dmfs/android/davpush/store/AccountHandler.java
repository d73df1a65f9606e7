/*
 * Maps an account element to and from an AccountInfo. Its name, type and client-id child elements
 * fill the text fields, and nested authority, params and subscribed-transport-uri values are
 * attached in addChildValue. On writing, writeChildElements emits the three text elements.
 * writeValue emits one authority child per authorities entry, then params and the uri.
 */
package org.dmfs.android.davpush.store;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.types.AbstractValueType;
import org.dmfs.xml.writer.ElementWriter;
import org.dmfs.xml.writer.PropertyWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;

final class AccountHandler extends AbstractValueType
{

	/**
	 * Reused for every authority that writeValue writes. Its fields are overwritten before each
	 * writeChild, so the writer sees one object whose content changes between calls.
	 */
	private final AuthorityEntry scratchAuthority = new AuthorityEntry();


	@Override
	public Object addChildValue(Object caller, Property property, Object value, ParseContext callback)
	{
		AccountInfo account = (AccountInfo) caller;

		if (property == SubscriptionSchema.authorityProperty)
		{
			if (account.authorities == null)
			{
				account.authorities = new HashMap(6);
			}
			AuthorityEntry authority = (AuthorityEntry) value;
			// Only the subscriptions map is kept, keyed by authority name, so the AuthorityEntry
			// itself can be handed back for reuse. AuthorityHandler.startValue then sets
			// subscriptions to null rather than clearing it, which leaves the map stored here
			// intact.
			account.authorities.put(authority.name, authority.subscriptions);
			callback.recycle(SubscriptionSchema.authorityProperty, authority);

		}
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


	@Override
	public Object startValue(Property property, Object caller, ParseContext callback)
	{
		AccountInfo account = (AccountInfo) caller;

		// A reused AccountInfo keeps its map instances but loses their entries. Its uri, client
		// token, name and type keep their earlier values until child elements replace them.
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
	public Object parseChildElement(Property property, Object caller, QName key, String value, ParseContext callback)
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
		if (key == SubscriptionSchema.clientIdKey)
		{
			account.clientToken = value;
		}

		return account;
	}


	@Override
	public void writeChildElements(Object value, PropertyWriter writer, WriteContext callback) throws IOException, WriteException
	{
		AccountInfo account = (AccountInfo) value;

		writer.writeElement(SubscriptionSchema.nameKey, account.accountName, callback);
		writer.writeElement(SubscriptionSchema.typeKey, account.accountType, callback);
		// getClientToken creates and stores a random token if none was parsed, so writing an
		// account that has no token gives it a client-id that is then persisted.
		writer.writeElement(SubscriptionSchema.clientIdKey, account.getClientToken(), callback);
	}


	@Override
	public void writeValue(Property property, Object value, ElementWriter listWriter, WriteContext callback) throws IOException, WriteException
	{
		AccountInfo account = (AccountInfo) value;
		if (account.authorities != null)
		{
			for (String key : (Set<String>) account.authorities.keySet())
			{
				scratchAuthority.name = key;
				scratchAuthority.subscriptions = (Map) account.authorities.get(key);

				listWriter.writeChild(SubscriptionSchema.authorityProperty, scratchAuthority, callback);
			}
			if (account.params != null)
			{
				listWriter.writeChild(SubscriptionSchema.paramsProperty, account.params, callback);
			}
			if (account.uri != null)
			{
				listWriter.writeChild(SubscriptionSchema.subscribedTransportUriKey, account.uri, callback);
			}
		}
	}
}
