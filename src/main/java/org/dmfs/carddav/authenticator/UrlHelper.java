package org.dmfs.carddav.authenticator;

import android.content.Context;
import android.content.res.Resources;

import java.util.regex.Pattern;

import org.dmfs.carddav.lib.R;

/**
 * Helper class that matches a given input against a list of {@link Pattern}s and returns the corresponding URL.
 * 
 */
public enum UrlHelper
{
	INSTANCE;

	private Pattern[] mUrlPatterns;


	public String match(Context context, String input)
	{
		Resources res = context.getResources();

		// The patterns are compiled once and kept for the life of the enum, so later resource
		// changes do not recompile them.
		if (mUrlPatterns == null)
		{
			// load patterns
			String[] urlPatternStrings = res.getStringArray(R.array.url_pattern);

			mUrlPatterns = new Pattern[urlPatternStrings.length];

			for (int i = 0, count = urlPatternStrings.length; i < count; ++i)
			{

				mUrlPatterns[i] = Pattern.compile(urlPatternStrings[i]);
			}
		}
		// url_values must line up index by index with url_pattern. The first pattern that matches
		// the whole input wins, and no match gives null.
		String[] resultUrls = res.getStringArray(R.array.url_values);

		// try to match patterns
		for (int i = 0, count = mUrlPatterns.length; i < count; ++i)
		{
			if (mUrlPatterns[i].matcher(input).matches())
			{
				return resultUrls[i];
			}
		}

		return null;
	}
}
