/*
 * Shows an account's address books as a checkable list and collects the user's check toggles until
 * they are written back. The constructor resolves column indexes once from the initial cursor.
 * bindView and toggle take a row's checked state from the pending toggles first, and otherwise
 * from the cursor's visible and synced columns. saveChanges turns each pending toggle into one
 * provider update. Each row's settings button opens that address book's settings through
 * SettingsClickListener, which reads this adapter's context, account and authority.
 */
package org.dmfs.carddav.authorityservices;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.dmfs.android.authorityservices.CollectionListAdapter;
import org.dmfs.android.provider.addressbooks.AddressbookContract;
import org.dmfs.android.widgets.ColoredShapeCheckBox;
import org.dmfs.carddav.lib.ResIdsDialog;
import org.dmfs.carddav.lib.ResIdsLayout;
import org.dmfs.carddav.lib.ResIdsView;

/**
 * Adapter that lists the local address books of an account.
 * 
 */
public final class AddressbookCursorAdapter extends CursorAdapter implements CollectionListAdapter
{

	private final int idColumn;
	private final int nameColumn;
	private final int visibleColumn;
	private final int syncedColumn;
	private final int primaryColumn;
	private final int accountTypeColumn;
	/**
	 * Pending check states keyed by address book id, each holding the new state; null until the
	 * first toggle and emptied after a successful save.
	 */
	private SparseBooleanArray checkedItems;

	/**
	 * Package-visible so SettingsClickListener can build the settings target from the context,
	 * account and authority.
	 */
	final Context context;
	final String authority;
	final Account account;

	public AddressbookCursorAdapter(Context context, Cursor cursor, String authority, Account account)
	{
		super(context, cursor);
		this.context = context;
		this.account = account;
		// Indexes are taken only from the cursor passed here, so any cursor swapped in later must
		// have the same column layout.
		idColumn = cursor.getColumnIndex("_id");
		nameColumn = cursor.getColumnIndex("name");

		visibleColumn = cursor.getColumnIndex("visible");
		syncedColumn = cursor.getColumnIndex("synced");
		primaryColumn = cursor.getColumnIndex("is_primary");
		accountTypeColumn = cursor.getColumnIndex("account_type");

		this.authority = authority;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		return LayoutInflater.from(context).inflate(ResIdsLayout.addressbookListItem, parent, false);
	}

	@Override
	public void saveChanges()
	{
		synchronized (this)
		{
			if (checkedItems == null || context == null)
			{
				// nothing to do
				return;
			}

			// The sync adapter flag and the account's type and name are added as query parameters,
			// and each row id is appended to this base URI.
			Uri uri = AddressbookContract.getContentUri(authority).buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
					.appendQueryParameter("account_type", account.type).appendQueryParameter("account_name", account.name).build();
			// update the checked address books
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(checkedItems.size());

			int n = checkedItems.size();
			for (int i = 0; i < n; ++i)
			{
				// One update per pending toggle sets visible and synced to the same value, so
				// toggling id 5 to checked writes visible=1 and synced=1 to row 5.
				operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(uri, checkedItems.keyAt(i)))
						.withValue("visible", checkedItems.valueAt(i) ? 1 : 0).withValue("synced", checkedItems.valueAt(i) ? 1 : 0)
						.build());
			}

			try
			{
				context.getContentResolver().applyBatch(authority, operations);
				// Pending toggles are cleared only when the batch succeeds; after a failure they
				// remain and are sent again by the next save.
				checkedItems.clear();
			}
			catch (RemoteException e)
			{
				// don't care
			}
			catch (OperationApplicationException e)
			{
				// don't care
			}
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		long addressBookId = cursor.getLong(idColumn);
		String addressBookName = cursor.getString(nameColumn);
		// A pending toggle wins over the cursor; otherwise a row counts as checked only if both
		// visible and synced are positive, so visible=1 and synced=0 shows unchecked.
		boolean checked = checkedItems != null && checkedItems.indexOfKey((int) addressBookId) >= 0 ? checkedItems.get((int) addressBookId) : cursor
				.getInt(visibleColumn) > 0 && cursor.getInt(syncedColumn) > 0;

		((TextView) view.findViewById(android.R.id.text1)).setText(addressBookName);

		ColoredShapeCheckBox box = ((ColoredShapeCheckBox) view.findViewById(android.R.id.checkbox));
		box.setColor(context.getResources().getColor(ResIdsDialog.addressbookCheckColor));
		box.setChecked(checked);

		view.findViewById(ResIdsView.settingsButton).setOnClickListener(new SettingsClickListener(this, addressBookId, addressBookName));
	}

	@Override
	public boolean toggle(int id)
	{
		if (checkedItems == null)
		{
			checkedItems = new SparseBooleanArray(10);
		}

		// The argument is a list position; getItemId maps it to the row's id, which is the key for
		// the pending toggles.
		int index = (int) getItemId(id);

		boolean checked = false;
		if (checkedItems.indexOfKey(index) < 0)
		{
			// must query the cursor to find out if checked.
			Cursor c = getCursor();
			c.moveToPosition(id);
			checked = c.getInt(visibleColumn) > 0 && c.getInt(syncedColumn) > 0;
		}
		else
		{
			checked = checkedItems.get(index);
		}

		// The inverted state is stored, so a row that starts checked gives false on the first
		// toggle and true on the second, which reads the stored value.
		checkedItems.put(index, !checked);

		// Rebinding the rows makes each checkbox show the new pending state.
		notifyDataSetChanged();

		return !checked;
	}
}
