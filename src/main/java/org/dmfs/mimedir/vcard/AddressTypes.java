/*
 * Converts between vCard ADR TYPE values, Android postal address types and their labels. The
 * static methods all delegate to one shared instance.
 */
package org.dmfs.mimedir.vcard;

import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

/**
 * Maps the TYPE of ADR properties and their labels to {@link StructuredPostal} types.
 */
public class AddressTypes extends TypeMapper
{
	private final static AddressTypes INSTANCE = new AddressTypes();


	public AddressTypes()
	{
		// HOME and WORK are the only TYPE values given their own Android type; home, work and
		// other also get a label.
		super(StructuredPostal.TYPE_OTHER, "PREF", "POSTAL", "PARCEL", "DOM", "INTL", "OTHER");
		addType(StructuredPostal.TYPE_HOME, "HOME");
		addType(StructuredPostal.TYPE_WORK, "WORK");
		addLabel(StructuredPostal.TYPE_HOME, "Home");
		addLabel(StructuredPostal.TYPE_WORK, "Work");
		addLabel(StructuredPostal.TYPE_OTHER, "Other");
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
