package org.dmfs.android.davpush.subscription;

import java.io.IOException;
import java.util.Set;

import org.dmfs.android.davpush.UtcTimestampFormat;
import org.dmfs.k.a.a_2;

/**
 * Serializes the topics, the selected transport and the expiry time of a {@link Subscription}.
 */
final class SubscriptionSerializer extends a_2
{
	@Override
	public void a(org.dmfs.k.a_2 descriptor, Object obj, org.dmfs.k.c.g serializer, org.dmfs.k.c.a namespaceResolver) throws IOException,
		org.dmfs.k.c.b
	{
		// Any object other than a Subscription fails this cast with a ClassCastException.
		Subscription sub = (Subscription) obj;

		// A null topic set produces no topic elements instead of failing.
		if (sub.topics != null)
		{
			for (String topic : (Set<String>) sub.topics)
			{
				serializer.a(PushXml.topicElement, topic, namespaceResolver);
			}
		}

		serializer.a(PushXml.selectedTransportElement, sub.transport, namespaceResolver);
		// The expiry is written last, formatted through UtcTimestampFormat rather than as a raw
		// long.
		serializer.a(PushXml.expiresElement, UtcTimestampFormat.formatUtc(sub.expires), namespaceResolver);

	}

}
