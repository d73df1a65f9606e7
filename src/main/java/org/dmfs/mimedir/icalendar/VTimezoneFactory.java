package org.dmfs.mimedir.icalendar;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;

import org.dmfs.mimedir.MimeDir;
import org.dmfs.mimedir.Profile;
import org.dmfs.mimedir.ProfileFactory;
import org.dmfs.mimedir.UnfoldingLineReader;

/**
 * This class is used to create VTIMEZONE components from timezone files stored in the asset directory.
 * 
 * 
 */
public class VTimezoneFactory
{

	/**
	 * Null until init() runs; both lookups then swallow the NullPointerException and report the
	 * zone as unknown.
	 */
	private static AssetManager mAssetManager;


	/**
	 * Initializes {@link VTimezoneFactory}.
	 * 
	 * @param context
	 *            The Context to get the assets from.
	 */
	public static void init(Context context)
	{
		mAssetManager = context.getResources().getAssets();
	}


	/**
	 * Returns a VTIMEZONE component for the given Time zone id. If the requested time zone is unknown this method will return <code>null</code>.
	 * 
	 * @param timezone
	 *            The time zone id, e.g. <code>Pacific/Honolulu</code>.
	 * @return A {@link Profile} object or <code>null</code>.
	 */
	public static Profile getVTimeZone(String timezone)
	{
		Profile profile = null;

		try
		{
			// The zone id is used directly as the asset path, so Pacific/Honolulu opens that file
			// under the asset root.
			InputStream ins = mAssetManager.open(timezone);

			// Any failure, from a missing asset to a parse error, ends up returning null.
			profile = ProfileFactory.getProfileInstance(new UnfoldingLineReader(ins, "UTF-8", 0), MimeDir.ACCEPT_UNKNOWN_ENTITIES);
		}
		catch (Exception e)
		{

		}

		return profile;
	}


	/**
	 * Returns <code>true</code> if we have information about that timezone id.
	 * 
	 * @param timezone
	 *            The time zone id, e.g. <code>Pacific/Honolulu</code>.
	 * @return <code>true</code> if we know that timezone, <code>false</code> otherwise.
	 */
	public static boolean hasVTimeZone(String timezone)
	{
		try
		{
			InputStream ins = mAssetManager.open(timezone);
			// Only existence is checked; the stream is closed at once without being parsed.
			ins.close();
		}
		catch (Exception e)
		{
			return false;
		}

		return true;
	}
}
