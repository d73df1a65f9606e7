package org.dmfs.android.info;

import android.content.Context;


/**
 * A section of an {@link AboutDialog}.
 */
public abstract class Section
{
	abstract CharSequence getText(Context context);
}
