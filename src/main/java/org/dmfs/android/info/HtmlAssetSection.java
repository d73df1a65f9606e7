/*
 * Reads an asset file as UTF-8 HTML and renders it to styled text; if the asset can't be opened or
 * read, the exception's message is shown as the section's text instead.
 */
package org.dmfs.android.info;

import android.content.Context;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;


/**
 * A section showing an HTML file from the assets.
 */
public final class HtmlAssetSection extends Section
{
	private final String mAsset;


	private HtmlAssetSection(String asset)
	{
		mAsset = asset;
	}


	public static HtmlAssetSection fromAsset(String asset)
	{
		return new HtmlAssetSection(asset);
	}


	@Override
	CharSequence getText(Context context)
	{
		try
		{
			InputStream in = context.getAssets().open(mAsset);
			try
			{
				// The \A delimiter makes the whole stream a single token, so next() returns the
				// entire file.
				return Html.fromHtml(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			return e.getMessage();
		}
	}
}
