package org.dmfs.pool;

import org.dmfs.xml.parser.ParseContext;

/**
 * A pool of parsed objects that are reused by later parses, kept in a {@link ParseContext}.
 */
public final class ObjectPool
{
	private final ParseContext context;


	public ObjectPool(ParseContext context)
	{
		this.context = context;
	}


	/**
	 * @return the {@link ParseContext} that holds the reusable objects.
	 */
	public ParseContext getContext()
	{
		return context;
	}
}
