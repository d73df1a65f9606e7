/*
 * Exposes three layout resource ids from the library's R class as named constants.
 */
package org.dmfs.android.autodiscovery;

import org.dmfs.carddav.lib.R;

public final class LayoutIds
{
	public final static int layoutSetup = R.layout.autodiscovery_setup;

	public final static int layoutAccount = R.layout.autodiscovery_account;

	public final static int layoutLoginFragment = R.layout.autodiscovery_login;
}
