/*
 * Maps a topic element to a Subscription. The name, ttl, last-subscribed and client-token child
 * elements set the matching fields. writeChildElements writes them back and adds client-token only
 * when it is non-null.
 */
package org.dmfs.android.davpush.store;

import java.io.IOException;

import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.types.AbstractValueType;
import org.dmfs.xml.writer.PropertyWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;

final class SubscriptionHandler extends AbstractValueType
{

	@Override
	public Object startValue(Property property, Object caller, ParseContext callback)
	{
		Subscription subscription = (Subscription) caller;

		if (subscription != null)
		{
			// Only clientToken is reset on reuse, so a reused object whose next element lacks
			// client-token doesn't carry over the earlier token. The other fields are overwritten
			// only when their element is present.
			subscription.clientToken = null;
		}
		else
		{
			subscription = new Subscription();
		}
		return subscription;
	}


	@Override
	public Object parseChildElement(Property property, Object caller, QName key, String value, ParseContext callback)
	{
		Subscription subscription = (Subscription) caller;

		if (key == SubscriptionSchema.nameKey)
		{
			subscription.name = value;
		}
		if (key == SubscriptionSchema.ttlKey)
		{
			// Non-numeric text makes Integer.parseInt and Long.parseLong throw
			// NumberFormatException, which is not caught here.
			subscription.ttl = Integer.parseInt(value);
		}
		if (key == SubscriptionSchema.lastSubscribedKey)
		{
			subscription.lastSubscribed = Long.parseLong(value);
		}
		if (key == SubscriptionSchema.clientTokenKey)
		{
			subscription.clientToken = value;
		}

		return subscription;
	}


	@Override
	public void writeChildElements(Object value, PropertyWriter writer, WriteContext callback) throws IOException, WriteException
	{
		Subscription subscription = (Subscription) value;
		writer.writeElement(SubscriptionSchema.nameKey, subscription.name, callback);
		// The int ttl is widened to long for formatting; for example, 604800 is written as
		// "604800".
		writer.writeElement(SubscriptionSchema.ttlKey, Long.toString(subscription.ttl), callback);
		writer.writeElement(SubscriptionSchema.lastSubscribedKey, Long.toString(subscription.lastSubscribed), callback);

		if (subscription.clientToken != null)
		{
			writer.writeElement(SubscriptionSchema.clientTokenKey, subscription.clientToken, callback);
		}
	}
}
