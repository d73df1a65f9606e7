/*
 * Exposes a color resource id as a public constant for other classes.
 */
package org.dmfs.carddav.lib;

public final class ResIdsDialog
{
	public final static int addressbookCheckColor = R.color.addressbook_check;
}
