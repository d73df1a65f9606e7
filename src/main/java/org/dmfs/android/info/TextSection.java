/*
 * Shows a string resource, created through fromResource.
 */
package org.dmfs.android.info;

import android.content.Context;


/**
 * A section showing a string resource.
 */
public final class TextSection extends Section
{
	private final int mResource;


	private TextSection(int resource)
	{
		mResource = resource;
	}


	public static TextSection fromResource(int resource)
	{
		return new TextSection(resource);
	}


	@Override
	CharSequence getText(Context context)
	{
		// getText rather than getString keeps any styling spans of the resource.
		return context.getText(mResource);
	}
}
