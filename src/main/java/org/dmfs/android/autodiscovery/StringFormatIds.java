/*
 * Exposes two string resource ids from the library's R class, used by LoginFragment as format
 * strings.
 */
package org.dmfs.android.autodiscovery;

import org.dmfs.carddav.lib.R;

public final class StringFormatIds
{
	public final static int stringFormatFound = R.string.autodiscovery_found;

	public final static int stringFormatHost = R.string.autodiscovery_host;
}
