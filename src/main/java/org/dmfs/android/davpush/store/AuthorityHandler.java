/*
 * Maps an authority element to an AuthorityEntry. The name child element sets its name, and each
 * nested topic adds a Subscription to its subscriptions map, keyed by subscription name. Writing
 * reverses this: writeChildElements emits the name and writeValue writes one topic child per map
 * value.
 */
package org.dmfs.android.davpush.store;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.types.AbstractValueType;
import org.dmfs.xml.writer.ElementWriter;
import org.dmfs.xml.writer.PropertyWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;

final class AuthorityHandler extends AbstractValueType
{


	@Override
	public Object addChildValue(Object caller, Property property, Object value, ParseContext callback)
	{
		AuthorityEntry authority = (AuthorityEntry) caller;

		if (property == SubscriptionSchema.topicProperty)
		{
			if (authority.subscriptions == null)
			{
				// The map is created on the first topic. An authority without topics therefore
				// keeps subscriptions null, and writeValue writes no topics for it.
				authority.subscriptions = new HashMap(16);
			}
			Subscription subscription = (Subscription) value;
			// A later topic with the same name replaces the earlier one.
			authority.subscriptions.put(subscription.name, subscription);
		}

		return authority;
	}


	@Override
	public Object startValue(Property property, Object caller, ParseContext callback)
	{
		AuthorityEntry authority = (AuthorityEntry) caller;

		if (authority != null)
		{
			// Set to null rather than cleared, because AccountHandler keeps the previous map as
			// its authority's subscriptions before it recycles this entry.
			authority.subscriptions = null;
		}
		else
		{
			authority = new AuthorityEntry();
		}
		return authority;
	}


	@Override
	public Object parseChildElement(Property property, Object caller, QName key, String value, ParseContext callback)
	{
		AuthorityEntry authority = (AuthorityEntry) caller;

		if (key == SubscriptionSchema.nameKey)
		{
			authority.name = value;
		}
		return authority;
	}


	@Override
	public void writeChildElements(Object value, PropertyWriter writer, WriteContext callback) throws IOException, WriteException
	{
		AuthorityEntry authority = (AuthorityEntry) value;
		writer.writeElement(SubscriptionSchema.nameKey, authority.name, callback);
	}


	@Override
	public void writeValue(Property property, Object value, ElementWriter listWriter, WriteContext callback) throws IOException, WriteException
	{
		AuthorityEntry authority = (AuthorityEntry) value;

		if (authority.subscriptions != null)
		{
			for (Subscription subscription : (Collection<Subscription>) authority.subscriptions.values())
			{
				listWriter.writeChild(SubscriptionSchema.topicProperty, subscription, callback);
			}
		}
	}

}
