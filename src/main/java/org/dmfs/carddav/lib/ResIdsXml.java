/*
 * Preference XML ids; preferences names the debug settings screen.
 */
package org.dmfs.carddav.lib;

public final class ResIdsXml
{

	public final static int preferences = R.xml.debug_preferences;

	public final static int accountPreferences = R.xml.account_preferences;
}
