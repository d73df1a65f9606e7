/*
 * Binds the settings of one address book to its provider row. Each setting key maps to one or two
 * columns, and writes that include the synced column ask for a sync. Updates go through a URI that
 * carries the sync adapter flag and the row's account.
 */
package org.dmfs.carddav.authorityservices;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentValues;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.dmfs.android.authorityservices.AbstractSettingsBinder;
import org.dmfs.android.authorityservices.keys.SyncKeys;
import org.dmfs.android.columns.mappings.AccountMapping;
import org.dmfs.android.columns.mappings.BooleanMapping;
import org.dmfs.android.columns.mappings.StringMapping;
import org.dmfs.android.columns.types.BooleanColumn;
import org.dmfs.android.columns.types.StringColumn;
import org.dmfs.dav.multistatus.WebDavProperties;
import org.dmfs.xml.Property;

/**
 * Implementation of {@link AbstractSettingsBinder} that maps address book settings to provider columns.
 *
 */
public final class AddressbookSyncAdapter extends AbstractSettingsBinder
{
    /**
     * Built once in the static block and shared by all instances; the account key spans two
     * columns, and every other key spans one.
     */
    private final static Map columnMappings;

    static
    {
        Map map = new HashMap(16);
        map.put(SyncKeys.accountKey,
                new AccountMapping(new StringColumn("account_name"), new StringColumn("account_type")));
        map.put(WebDavProperties.displayName, new StringMapping(WebDavProperties.displayName, new StringColumn("name")));
        map.put(SyncKeys.synchronizationKey,
                new BooleanMapping(SyncKeys.synchronizationKey, new BooleanColumn("synced")));
        map.put(SyncKeys.visibilityKey,
                new BooleanMapping(SyncKeys.visibilityKey, new BooleanColumn("visible")));
        columnMappings = map;
    }


    public AddressbookSyncAdapter(Service service, Uri uri)
    {
        super(service, uri);
    }

    @Override
    protected final boolean shouldRequestSync(ContentValues values)
    {
        // A sync is requested only when the written values include the synced column.
        return values.containsKey("synced");
    }

    @Override
    protected final Map getColumnMappings()
    {
        return columnMappings;
    }

    @Override
    public final boolean isEditable(Property key)
    {
        // Every key except the display name can be edited; the check compares references, so only
        // that exact property object is excluded.
        return key != WebDavProperties.displayName;
    }

    @Override
    protected final Uri getUpdateUri()
    {
        // Requires that the account value has already been set, because its type and name become
        // query parameters of the update URI.
        Account account = (Account) getValue(SyncKeys.accountKey);

        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_type", account.type)
                .appendQueryParameter("account_name", account.name).build();
    }
}
