/*
 * Maps the settings keys onto columns of one row of the Android calendar provider. These are the
 * account (from account_name and account_type), the display name, the color, the sync and
 * visibility flags, and a pending-operations value kept in CAL_SYNC10. Updates go to the row's uri
 * marked as coming from the sync adapter of the loaded account. A sync is requested only when a
 * save writes CAL_SYNC10.
 */
package org.dmfs.android.authorityservices;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;

import java.util.HashMap;
import java.util.Map;

import org.dmfs.android.authorityservices.keys.SyncKeys;
import org.dmfs.android.columns.mappings.AccountMapping;
import org.dmfs.android.columns.mappings.BooleanMapping;
import org.dmfs.android.columns.mappings.IntegerMapping;
import org.dmfs.android.columns.mappings.PendingOperationsMapping;
import org.dmfs.android.columns.mappings.StringMapping;
import org.dmfs.android.columns.types.BooleanColumn;
import org.dmfs.android.columns.types.IntegerColumn;
import org.dmfs.android.columns.types.PendingOperationsColumn;
import org.dmfs.android.columns.types.StringColumn;
import org.dmfs.dav.multistatus.WebDavProperties;

/**
 * Settings binder for calendar sync.
 */
public final class CalendarSettingsBinder extends AbstractSettingsBinder
{
	/**
	 * The column mappings.
	 */
	private final static Map columnMappings;
	/**
	 * Built once and shared by all instances; as a HashMap, its iteration order during load and
	 * save is unspecified.
	 */
	static
	{
		Map aColumnMappings = new HashMap<Object, Object>(16);
		// The account has no single column and is assembled from two string columns.
		aColumnMappings.put(
				SyncKeys.accountKey,
				new AccountMapping(new StringColumn(
						"account_name"), new StringColumn(
						"account_type")));

		aColumnMappings.put(WebDavProperties.displayName,
				new StringMapping(WebDavProperties.displayName,
						new StringColumn(Calendars.CALENDAR_DISPLAY_NAME)));

		aColumnMappings.put(org.dmfs.dav.apple.AppleProperties.calendarColor,
				new IntegerMapping(org.dmfs.dav.apple.AppleProperties.calendarColor,
						new IntegerColumn(Calendars.CALENDAR_COLOR)));

		aColumnMappings.put(SyncKeys.synchronizationKey,
				new BooleanMapping(SyncKeys.synchronizationKey,
						new BooleanColumn(Calendars.SYNC_EVENTS)));

		aColumnMappings.put(
				SyncKeys.visibilityKey,
				new BooleanMapping(
						SyncKeys.visibilityKey, new BooleanColumn(Calendars.VISIBLE)));

		// Besides its own column, this mapping is given the display name and color keys;
		// AbstractSettingsBinder.save runs it on every save.
		aColumnMappings.put(
				SyncKeys.pendingOperationsKey,
				new PendingOperationsMapping(
						SyncKeys.pendingOperationsKey,
						new PendingOperationsColumn(Calendars.CAL_SYNC10),
						WebDavProperties.displayName,
						org.dmfs.dav.apple.AppleProperties.calendarColor));

		columnMappings = aColumnMappings;
	}

	public CalendarSettingsBinder(Service service, Uri uri)
	{
		super(service, uri);
	}

	@Override
	protected final boolean shouldRequestSync(ContentValues values)
	{
		// CAL_SYNC10 is present only when the pending-operations mapping wrote it during this
		// save.
		return values.containsKey(Calendars.CAL_SYNC10);
	}

	@Override
	protected final Map getColumnMappings()
	{
		return columnMappings;
	}

	@Override
	protected final Uri getUpdateUri()
	{
		// getValue throws before the data is loaded, so this uri can only be built after a
		// successful load.
		Account account = (Account) getValue(SyncKeys.accountKey);

		// The calendar provider expects account_name and account_type together with
		// caller_is_syncadapter, and only sync adapters may write sync columns such as CAL_SYNC10.
		return uri
				.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter("account_type", account.type)
				.appendQueryParameter("account_name", account.name)
				.build();
	}
}
