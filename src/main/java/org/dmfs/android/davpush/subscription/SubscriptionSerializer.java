/*
 * Writes the content of a subscribe element from a Subscription: one topic element per topic, then
 * the selected transport, then the expiry time.
 */
package org.dmfs.android.davpush.subscription;

import java.io.IOException;
import java.util.Set;

import org.dmfs.android.davpush.UtcTimestampFormat;
import org.dmfs.xml.Property;
import org.dmfs.xml.types.AbstractValueType;
import org.dmfs.xml.writer.ElementWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;

/**
 * Serializes the topics, the selected transport and the expiry time of a {@link Subscription}.
 */
final class SubscriptionSerializer extends AbstractValueType
{
	@Override
	public void writeValue(Property descriptor, Object obj, ElementWriter serializer, WriteContext namespaceResolver) throws IOException,
		WriteException
	{
		Subscription sub = (Subscription) obj;

		// A null topic set writes no topic elements; topics follow the Set's iteration order, and
		// a non-String element makes the loop throw ClassCastException.
		if (sub.topics != null)
		{
			for (String topic : (Set<String>) sub.topics)
			{
				serializer.writeChild(PushXml.topicElement, topic, namespaceResolver);
			}
		}

		// The selected-transport property hands the PushTransport on to PushTransportSerializer.
		serializer.writeChild(PushXml.selectedTransportElement, sub.transport, namespaceResolver);
		// The long expiry is written as the string UtcTimestampFormat.formatUtc returns.
		serializer.writeChild(PushXml.expiresElement, UtcTimestampFormat.formatUtc(sub.expires), namespaceResolver);

	}

}
