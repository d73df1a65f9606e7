/*
 * Binds a contacts cursor to rows of the platform multiple-choice layout, each row showing one
 * contact's display name. The adapter starts without a cursor, so rows only appear once one is
 * swapped in.
 */
package org.dmfs.android.contactutils.gui;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


/**
 * Checkable rows with the display names of the contacts of a {@link ContactSelectionFragment}.
 */
final class ContactListAdapter extends CursorAdapter
{
	private final LayoutInflater mInflater;


	ContactListAdapter(Fragment fragment, Context context)
	{
		// With no cursor and no flags, the adapter neither requeries nor observes content.
		super(context, null, 0);
		mInflater = fragment.getLayoutInflater();
	}


	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		return mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
	}


	/**
	 * The cursor must include the DISPLAY_NAME column, since the row view itself is the platform
	 * layout's TextView.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		((TextView) view).setText(cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME)));
	}
}
