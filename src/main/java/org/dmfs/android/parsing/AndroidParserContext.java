package org.dmfs.android.parsing;

import android.content.Context;


/**
 * The Android context an {@link org.dmfs.xml.pull.XmlObjectParser} resolves resource references with.
 */
public final class AndroidParserContext
{
	public final Context context;


	public AndroidParserContext(Context context, Object parent)
	{
		this.context = context;
	}
}
