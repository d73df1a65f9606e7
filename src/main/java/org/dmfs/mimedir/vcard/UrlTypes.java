/*
 * Builds the URL TYPE table, where only HOME and WORK come from TYPE values. HomePage, Blog,
 * Profile and FTP have no TYPE value and are carried by the wrapped X-ABLABEL. Static helpers
 * delegate to one shared INSTANCE.
 */
package org.dmfs.mimedir.vcard;

import android.provider.ContactsContract.CommonDataKinds.Website;

/**
 * Maps the TYPE of URL properties and their labels to {@link Website} types.
 */
public class UrlTypes extends TypeMapper
{
	private final static UrlTypes INSTANCE = new UrlTypes();


	public UrlTypes()
	{
		// INTERNET, PREF and OTHER are ignored, so TYPE=INTERNET alone maps to TYPE_OTHER rather
		// than custom 0.
		super(Website.TYPE_OTHER, "PREF", "INTERNET", "OTHER");
		addType(Website.TYPE_HOME, "HOME");
		addType(Website.TYPE_WORK, "WORK");
		addLabel(Website.TYPE_HOMEPAGE, "HomePage");
		addLabel(Website.TYPE_BLOG, "Blog");
		addLabel(Website.TYPE_PROFILE, "Profile");
		addLabel(Website.TYPE_HOME, "Home");
		addLabel(Website.TYPE_WORK, "Work");
		addLabel(Website.TYPE_FTP, "FTP");
		addLabel(Website.TYPE_OTHER, "Other");
	}


	public static int getTypeFromLabel(String label)
	{
		return INSTANCE.typeFromLabel(label);
	}


	public static String getCustomTypeFromLabel(String label)
	{
		return INSTANCE.customLabel(label);
	}


	public static String getLabel(int type, String customType)
	{
		return INSTANCE.label(type, customType);
	}
}
