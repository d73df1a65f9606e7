/*
 * Converts between vCard EMAIL TYPE values, Android email types and their labels. The static
 * methods all delegate to one shared instance.
 */
package org.dmfs.mimedir.vcard;

import android.provider.ContactsContract.CommonDataKinds.Email;

/**
 * Maps the TYPE of EMAIL properties and their labels to {@link Email} types.
 */
public class EmailTypes extends TypeMapper
{
	private final static EmailTypes INSTANCE = new EmailTypes();


	public EmailTypes()
	{
		super(Email.TYPE_OTHER, "PREF", "INTERNET", "X400", "OTHER");
		addType(Email.TYPE_HOME, "HOME");
		addType(Email.TYPE_WORK, "WORK");
		// CELL maps to the mobile type, which is labeled "Mobile"; HOME and WORK get their own
		// types as well.
		addType(Email.TYPE_MOBILE, "CELL");
		addLabel(Email.TYPE_HOME, "Home");
		addLabel(Email.TYPE_WORK, "Work");
		addLabel(Email.TYPE_OTHER, "Other");
		addLabel(Email.TYPE_MOBILE, "Mobile");
	}


	public static int parseType(String label)
	{
		return INSTANCE.typeFromLabel(label);
	}


	public static String parseCustomLabel(String label)
	{
		return INSTANCE.customLabel(label);
	}


	public static String getLabel(int type, String customLabel)
	{
		return INSTANCE.label(type, customLabel);
	}
}
