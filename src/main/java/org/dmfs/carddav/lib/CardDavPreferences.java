/*
 * Gathers the library's string resource ids for app-wide settings, their defaults and fixed texts
 * as constants in one class.
 */
package org.dmfs.carddav.lib;

/**
 * Resource ids of the app-wide settings, defaults and texts.
 */
public final class CardDavPreferences
{

	/**
	 * Each field holds a resource id, not the text, so readers must resolve it, e.g. with
	 * Context.getString, to get the value.
	 */
	public final static int accountSettingsTitle = R.string.accountSettingsTitle;

	public final static int defaultSocketTimeout = R.string.defaultSocketTimeout;

	public final static int defaultProxyType = R.string.defaultProxyType;

	public final static int defaultConflictPolicy = R.string.defaultConflictPolicy;

	public final static int defaultGroupType = R.string.defaultGroupType;

	public final static int defaultBackgroundData = R.string.defaultBackgroundData;

	public final static int pushEnabled = R.string.pushEnabled;

	public final static int enable_push_default = R.string.enable_push_default;

	public final static int carddav_user_agent = R.string.carddav_user_agent;

	public final static int aboutText = R.string.aboutText;

	public final static int addressbooksAuthority = R.string.addressbooksAuthority;

	public final static int defaultDateFormat = R.string.defaultDateFormat;

	public final static int signatureKey = R.string.signatureKey;

	public final static int verifierClassName = R.string.verifierClassName;
}
