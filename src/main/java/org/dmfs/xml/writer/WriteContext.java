package org.dmfs.xml.writer;

import org.dmfs.xml.ParserContext;


/**
 * The state of one serialization.
 */
public class WriteContext
{
	/**
	 * The {@link ParserContext} of the written properties or <code>null</code>.
	 */
	public final ParserContext parserContext;


	public WriteContext()
	{
		this(null);
	}


	public WriteContext(ParserContext parserContext)
	{
		this.parserContext = parserContext;
	}
}
