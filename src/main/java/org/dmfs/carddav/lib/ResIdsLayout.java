package org.dmfs.carddav.lib;

public final class ResIdsLayout
{
	public final static int addressbookListItem = R.layout.addressbook_list_item;
}
