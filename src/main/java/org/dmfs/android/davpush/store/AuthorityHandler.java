package org.dmfs.android.davpush.store;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

import org.dmfs.k.a.a_2;
import org.dmfs.k.c_2;

final class AuthorityHandler extends a_2
{


	@Override
	public Object a(Object caller, org.dmfs.k.a_2 property, Object value, org.dmfs.k.b.a callback)
	{
		AuthorityEntry authority = (AuthorityEntry) caller;

		if (property == SubscriptionSchema.topicProperty)
		{
			if (authority.subscriptions == null)
			{
				// Subscriptions are keyed by name, so a later topic with the same name replaces
				// the earlier one.
				authority.subscriptions = new HashMap(16);
			}
			Subscription subscription = (Subscription) value;
			authority.subscriptions.put(subscription.name, subscription);
		}

		return authority;
	}


	/**
	 * On reuse, subscriptions is set to null instead of cleared. AccountHandler stores this map
	 * reference in account.authorities, and clearing it would empty the previously stored map.
	 */
	@Override
	public Object a(org.dmfs.k.a_2 property, Object caller, org.dmfs.k.b.a callback)
	{
		AuthorityEntry authority = (AuthorityEntry) caller;

		if (authority != null)
		{
			authority.subscriptions = null;
		}
		else
		{
			authority = new AuthorityEntry();
		}
		return authority;
	}


	/**
	 * Only the name attribute is read; other keys are ignored.
	 */
	@Override
	public Object a(org.dmfs.k.a_2 property, Object caller, c_2 key, String value, org.dmfs.k.b.a callback)
	{
		AuthorityEntry authority = (AuthorityEntry) caller;

		if (key == SubscriptionSchema.nameKey)
		{
			authority.name = value;
		}
		return authority;
	}


	@Override
	public void a(Object value, org.dmfs.k.c.f writer, org.dmfs.k.c.a callback) throws IOException, org.dmfs.k.c.b
	{
		AuthorityEntry authority = (AuthorityEntry) value;
		writer.a(SubscriptionSchema.nameKey, authority.name, callback);
	}


	/**
	 * Nothing is written when the authority has no subscriptions map.
	 */
	@Override
	public void a(org.dmfs.k.a_2 property, Object value, org.dmfs.k.c.g listWriter, org.dmfs.k.c.a callback) throws IOException, org.dmfs.k.c.b
	{
		AuthorityEntry authority = (AuthorityEntry) value;

		if (authority.subscriptions != null)
		{
			for (Subscription subscription : (Collection<Subscription>) authority.subscriptions.values())
			{
				listWriter.a(SubscriptionSchema.topicProperty, subscription, callback);
			}
		}
	}

}
