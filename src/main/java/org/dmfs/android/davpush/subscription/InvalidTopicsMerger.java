/*
 * Collapses the Sets parsed from the invalid-topics children of a subscription-error element into
 * one Set of topic names; other children leave the accumulator unchanged.
 */
package org.dmfs.android.davpush.subscription;

import java.util.Set;

import org.dmfs.xml.Property;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.types.AbstractValueType;

/**
 * Merges the invalid-topics node into a Set.
 *
 */
final class InvalidTopicsMerger extends AbstractValueType
{
	@Override
	public Object addChildValue(Object accu, Property elementDescriptor, Object child, ParseContext parserState)
	{
		Set topics = (Set) accu;
		if (elementDescriptor == PushXml.invalidTopicsElement)
		{
			// The first invalid-topics Set becomes the accumulator itself, so it is neither copied
			// nor recycled.
			if (topics == null)
			{
				return (Set) child;
			}
			topics.addAll((Set) child);

			// Later Sets go back to the parse context once their topics are copied.
			parserState.recycle(PushXml.invalidTopicsElement, (Set) child);
		}

		return topics;

	}
}
