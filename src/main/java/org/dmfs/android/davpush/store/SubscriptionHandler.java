package org.dmfs.android.davpush.store;

import java.io.IOException;

import org.dmfs.k.a.a_2;
import org.dmfs.k.c_2;

final class SubscriptionHandler extends a_2
{

	/**
	 * A reused instance only has clientToken cleared, because that attribute is optional. Other
	 * fields keep their old values until the incoming attributes overwrite them.
	 */
	@Override
	public Object a(org.dmfs.k.a_2 property, Object caller, org.dmfs.k.b.a callback)
	{
		Subscription subscription = (Subscription) caller;

		if (subscription != null)
		{
			subscription.clientToken = null;
		}
		else
		{
			subscription = new Subscription();
		}
		return subscription;
	}


	@Override
	public Object a(org.dmfs.k.a_2 property, Object caller, c_2 key, String value, org.dmfs.k.b.a callback)
	{
		Subscription subscription = (Subscription) caller;

		if (key == SubscriptionSchema.nameKey)
		{
			subscription.name = value;
		}
		if (key == SubscriptionSchema.ttlKey)
		{
			// A non-numeric value throws NumberFormatException. The writer emits ttl via
			// Long.toString, which parses back as an int.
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


	/**
	 * The enabled flag is never written, so it reads back as false.
	 */
	@Override
	public void a(Object value, org.dmfs.k.c.f writer, org.dmfs.k.c.a callback) throws IOException, org.dmfs.k.c.b
	{
		Subscription subscription = (Subscription) value;
		writer.a(SubscriptionSchema.nameKey, subscription.name, callback);
		writer.a(SubscriptionSchema.ttlKey, Long.toString(subscription.ttl), callback);
		writer.a(SubscriptionSchema.lastSubscribedKey, Long.toString(subscription.lastSubscribed), callback);

		// The token is omitted when null. The reset above then keeps it null on the next read.
		if (subscription.clientToken != null)
		{
			writer.a(SubscriptionSchema.clientTokenKey, subscription.clientToken, callback);
		}
	}
}
