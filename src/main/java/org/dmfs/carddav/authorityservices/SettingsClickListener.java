/*
 * Opens the settings editor of one address book when its row's settings button is clicked. It
 * passes the owning adapter's context and account, the row's content URI and the address book name
 * as the title.
 */
package org.dmfs.carddav.authorityservices;

import android.content.ContentUris;
import android.view.View;

import org.dmfs.android.authorityservices.DavEntitySettingsActivity;
import org.dmfs.android.provider.addressbooks.AddressbookContract;

/**
 * {@link View.OnClickListener} that starts the settings page of an address book.
 * 
 */
final class SettingsClickListener implements View.OnClickListener
{
	final AddressbookCursorAdapter owner;
	private final long rowId;
	private final String title;

	SettingsClickListener(AddressbookCursorAdapter owner, long rowId, String title)
	{
		this.owner = owner;
		this.rowId = rowId;
		this.title = title;
	}

	@Override
	public void onClick(View view)
	{
		// The target URI is the address book content URI for the owner's authority with the row id
		// appended.
		DavEntitySettingsActivity.startEditor(owner.context, owner.account, ContentUris.withAppendedId(AddressbookContract.getContentUri(owner.authority), rowId), title);
	}

}
