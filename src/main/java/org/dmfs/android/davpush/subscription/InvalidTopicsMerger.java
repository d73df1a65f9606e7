package org.dmfs.android.davpush.subscription;

import java.util.Set;

import org.dmfs.k.a.a_2;

/**
 * Merges the invalid-topics node into a Set.
 *
 */
final class InvalidTopicsMerger extends a_2
{
	@Override
	public Object a(Object accu, org.dmfs.k.a_2 elementDescriptor, Object child, org.dmfs.k.b.a parserState)
	{
		Set topics = (Set) accu;
		// Children other than invalid-topics are ignored and the accumulator passes through
		// unchanged.
		if (elementDescriptor == PushXml.invalidTopicsElement)
		{
			if (topics == null)
			{
				// The first invalid-topics set becomes the accumulator itself; later sets are
				// added to it.
				return (Set) child;
			}
			topics.addAll((Set) child);

			parserState.a(PushXml.invalidTopicsElement, (Set) child);
		}

		return topics;

	}
}
