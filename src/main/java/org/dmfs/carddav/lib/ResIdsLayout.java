/*
 * Layout resource ids for the account chooser, its account rows and the address-book list rows.
 */
package org.dmfs.carddav.lib;

public final class ResIdsLayout
{
	public final static int accountChooser = R.layout.account_chooser;

	public final static int accountItem = R.layout.account_item;

	public final static int addressbookListItem = R.layout.addressbook_list_item;
}
