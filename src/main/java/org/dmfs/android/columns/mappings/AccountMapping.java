/*
 * Stores one Account under the account key of a values map, reading it from a name column and a
 * type column and writing it back to both.
 */
package org.dmfs.android.columns.mappings;

import java.util.Map;

import org.dmfs.android.authorityservices.keys.SyncKeys;
import org.dmfs.android.columns.types.StringColumn;

import android.accounts.Account;
import android.content.ContentValues;
import android.database.Cursor;


/**
 * Maps the account ({@link SyncKeys#accountKey}) to its name and type columns.
 */
public final class AccountMapping implements ColumnMapping
{
	private final StringColumn mNameColumn;
	private final StringColumn mTypeColumn;


	public AccountMapping(StringColumn nameColumn, StringColumn typeColumn)
	{
		mNameColumn = nameColumn;
		mTypeColumn = typeColumn;
	}


	@Override
	public boolean fromCursor(Cursor cursor, Map values)
	{
		String name = (String) mNameColumn.get(cursor);
		String type = (String) mTypeColumn.get(cursor);
		// An account needs both parts, so a row with either column null maps to a null account.
		Account account = name == null || type == null ? null : new Account(name, type);
		Object old = values.put(SyncKeys.accountKey, account);
		// A change is reported when the account differs from the previous entry. For example, null
		// replacing a stored account counts as a change, but null replacing null does not.
		return account == null ? old != null : !account.equals(old);
	}


	@Override
	public void toContentValues(Map values, ContentValues contentValues)
	{
		// A map without the key leaves both columns alone, while a key mapped to null writes null
		// into both columns.
		if (values.containsKey(SyncKeys.accountKey))
		{
			Account account = (Account) values.get(SyncKeys.accountKey);
			mNameColumn.put(contentValues, account == null ? null : account.name);
			mTypeColumn.put(contentValues, account == null ? null : account.type);
		}
	}
}
