package org.dmfs.carddav;

import android.content.Context;

/**
 * Configuration helper class.
 * 
 * 
 */
public class Config
{

	/**
	 * Whether {@link #setConfig(Context)} has been called.
	 */
	public static boolean CONFIG_DONE = false;

	/**
	 * Whether all entities are synced. It's set to false for the sync app package.
	 */
	public static boolean SYNC_ALL_ENTITIES = true;


	/**
	 * Initializes the config parameters using the context <code>context</code>, which is used to determine the calling
	 * app's package name.
	 * 
	 * @param context
	 *            The context of the calling app.
	 */
	public static void setConfig(Context context)
	{
		// Only the package "org.dmfs.carddav.sync" turns off syncing of all entities; every other
		// caller keeps the default of true.
		String packageName = context.getPackageName();
		if ("org.dmfs.carddav.sync".equals(packageName))
		{
			// the synchronizer
			SYNC_ALL_ENTITIES = false;
		}

		// Set last, so CONFIG_DONE only reports true once SYNC_ALL_ENTITIES holds its final value.
		CONFIG_DONE = true;

	}
}
