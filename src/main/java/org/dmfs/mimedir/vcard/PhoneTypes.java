/*
 * Builds the phone TYPE table for TypeMapper and exposes static helpers that delegate to one
 * shared INSTANCE. The addType calls form an ordered list that mapParamEntites scans first to
 * last, returning the first entry whose values are all present, so combined types must come before
 * their single parts. The addLabel calls feed label lookups and the wrapped X-ABLABEL of types
 * that no TYPE value stands for.
 */
package org.dmfs.mimedir.vcard;

import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.Set;

/**
 * Maps the TYPE of TEL properties and their labels to {@link Phone} types.
 */
public class PhoneTypes extends TypeMapper
{
	private final static PhoneTypes INSTANCE = new PhoneTypes();


	public PhoneTypes()
	{
		// PREF, VOICE, MSG, OTHER and TEXT are accepted but ignored, so TYPE=PREF alone maps to
		// TYPE_OTHER. Only an unknown value makes the type custom (0).
		super(Phone.TYPE_OTHER, "PREF", "VOICE", "MSG", "OTHER", "TEXT");
		// FAX,WORK must precede FAX and WORK: TYPE=WORK,FAX holds all values of each of these
		// entries, and the first full match, TYPE_FAX_WORK, wins.
		addType(Phone.TYPE_FAX_WORK, "FAX", "WORK");
		addType(Phone.TYPE_FAX_HOME, "FAX", "HOME");
		addType(Phone.TYPE_WORK_MOBILE, "CELL", "WORK");
		addType(Phone.TYPE_WORK_PAGER, "PAGER", "WORK");
		addType(Phone.TYPE_MOBILE, "CELL");
		addType(Phone.TYPE_MOBILE, "IPHONE");
		addType(Phone.TYPE_PAGER, "PAGER");
		addType(Phone.TYPE_OTHER_FAX, "FAX");
		addType(Phone.TYPE_HOME, "HOME");
		addType(Phone.TYPE_WORK, "WORK");
		addType(Phone.TYPE_MAIN, "MAIN");
		addType(Phone.TYPE_CAR, "CAR");
		addType(Phone.TYPE_ISDN, "ISDN");
		addType(Phone.TYPE_MMS, "MMS");
		addLabel(Phone.TYPE_HOME, "Home");
		addLabel(Phone.TYPE_MOBILE, "Mobile");
		addLabel(Phone.TYPE_MOBILE, "iPhone");
		addLabel(Phone.TYPE_WORK, "Work");
		addLabel(Phone.TYPE_FAX_WORK, "WorkFAX");
		addLabel(Phone.TYPE_FAX_HOME, "HomeFAX");
		addLabel(Phone.TYPE_PAGER, "Pager");
		addLabel(Phone.TYPE_OTHER, "Other");
		// TYPE_CALLBACK has no addType entry, so its first label is written as its X-ABLABEL:
		// label(TYPE_CALLBACK, x) yields "_$!<Callback>!$_".
		addLabel(Phone.TYPE_CALLBACK, "Callback");
		addLabel(Phone.TYPE_CAR, "Car");
		addLabel(Phone.TYPE_COMPANY_MAIN, "Company Main");
		addLabel(Phone.TYPE_ISDN, "ISDN");
		addLabel(Phone.TYPE_MAIN, "Main");
		addLabel(Phone.TYPE_OTHER_FAX, "OtherFAX");
		addLabel(Phone.TYPE_RADIO, "Radio");
		addLabel(Phone.TYPE_TELEX, "Telex");
		addLabel(Phone.TYPE_TTY_TDD, "TTY TDD");
		addLabel(Phone.TYPE_WORK_MOBILE, "Work Mobile");
		addLabel(Phone.TYPE_WORK_PAGER, "Work Pager");
		addLabel(Phone.TYPE_ASSISTANT, "Assistant");
		addLabel(Phone.TYPE_MMS, "MMS");
	}


	public static String getCustomType(Set<String> types)
	{
		return INSTANCE.customType(types);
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


	public static int getTypeFromCustomType(String customType)
	{
		return INSTANCE.typeFromCustomLabel(customType);
	}
}
