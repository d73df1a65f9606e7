package org.dmfs.android.xml;

import org.dmfs.xml.ParserContext;

import android.content.Context;


/**
 * A {@link ParserContext} for XML read from Android resources.
 */
public final class AndroidXmlContext extends ParserContext
{
	/**
	 * The {@link Context} the XML was loaded with.
	 */
	public final Context context;

	/**
	 * The context this one extends or <code>null</code>.
	 */
	public final ParserContext parent;


	public AndroidXmlContext(Context context, ParserContext parent)
	{
		this.context = context;
		this.parent = parent;
	}
}
