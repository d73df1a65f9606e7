package org.dmfs.android.provider.addressbooks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;
import android.provider.ContactsContract;

import java.util.Arrays;
import java.util.List;

import org.dmfs.xml.QName;
import org.dmfs.xml.types.ValueFactory;

/**
 * One row of the Addressbooks table: id, master account (addressbookAccount), an optional local
 * account and the stored values. A primary entry uses its master account as local account.
 */
final class AddressbookEntry
{
    /**
     * Compared as ONE.equals(...), so a missing or null value counts as "not 1".
     */
    private final static Integer ONE = Integer.valueOf(1);

    final static QName ID_KEY = QName.get("id");
    final static QName ACCOUNT_TYPE_KEY = QName.get("account_type");
    final static QName ACCOUNT_NAME_KEY = QName.get("account_name");

    final static ValueFactory ENTRY_ADAPTER = new AddressbookEntryBuilder();

    /**
     * "_id" is parsed from its string form; a missing or non-numeric value throws, which
     * syncAddressbooks catches by skipping that account.
     */
    @Deprecated
    public final static AddressbookEntry fromAccountValues(Account account, ContentValues values)
    {
        Account masterAccount = new Account(values.getAsString("account_name"), values.getAsString("account_type"));
        int id = Integer.parseInt(values.getAsString("_id"));
        values.put("__private_addressbook_account_type", account.type);
        return new AddressbookEntry(account, masterAccount, id, values);
    }

    /**
     * <ul>
     * <li>Creates a new AddressbookEntry.</li>
     * <li>Sets <code>__private_addressbook_account_type</code> to addressbookAccountType.</li>
     * <li>Sets <code>_id</code>, <code>account_name</code> and <code>account_type</code> as specified.</li>
     * <li>If is_primary is 1 then syncable is set to 1 and automatic sync to 0 or 1 depending on whether synced is 1.</li>
     * </ul>
     */
    public static AddressbookEntry create(Context context, Account masterAccount, String addressbookAccountType, int id, ContentValues values) {
        // The caller's values are changed in place and kept by the entry.
        values.put("account_name", masterAccount.name);
        values.put("account_type", masterAccount.type);
        values.put("_id", id);
        values.put("__private_addressbook_account_type", addressbookAccountType);
        Integer visible = values.getAsInteger("visible");
        values.remove("visible");
        AddressbookEntry entry;
        if (ONE.equals(values.getAsInteger("is_primary"))) {
            // primary addressbooks -> enable sync if needed, but don't create a separate account
            entry = new AddressbookEntry(masterAccount, masterAccount, id, values);
            ContentResolver.setIsSyncable(entry.localAccount, ContactsContract.AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(entry.localAccount, ContactsContract.AUTHORITY, ONE.equals(values.getAsInteger("synced")));
        }
        else {
            // secondary addressbook -> a separate account is created if it's synced
            entry = new AddressbookEntry(null, masterAccount, id, values);
        }
        // apply relevant settings like visibility and account name
        ContentValues updates = new ContentValues(1);
        if (visible != null) {
            updates.put("visible", visible);
        }
        entry.update(context, updates);
        return entry;
    }

    /**
     * Check if the account supports contact sync.
     * 
     * @param a
     *            A {@link Account}.
     * @return <code>true</code> if the account can be synced, <code>false</code> otherwise.
     */
    public static boolean isSyncable(Account a) {
        // Only a positive result counts; 0 and negative (unknown) both give false.
        return ContentResolver.getIsSyncable(a, ContactsContract.AUTHORITY) > 0;
    }

    /**
     * Creates a new {@link AddressbookEntry} for an existing account. This entry represents an addressbook that is stored on the same account as its
     * source collection.
     * 
     * Similar to {@link #create(Context, Account, String, int, ContentValues)}, but does not attempt to create a {@link Account} for this entry.
     * 
     * @param context
     *            A {@link Context}.
     * @param a
     *            An existing {@link Account}.
     * @param authority
     *            The authority to enable sync for.
     * @param id
     *            The ID this addressbook should use (must be unique within this provider).
     * @param cp
     *            The {@link DefaultValuesProvider} that handles that account type.
     * @return An {@link AddressbookEntry}.
     */
    @Deprecated
    public final static AddressbookEntry createFromProvider(Context context, Account a, String authority, int id, DefaultValuesProvider cp) {
        ContentValues values = cp.getDefaultValues(context, a);
        if (values == null) {
            values = new ContentValues(6);
        }
        // never change primary keys or other preset columns
        values.put("_id", Integer.toString(id));
        values.put("account_name", a.name);
        values.put("account_type", a.type);
        // set a default name
        values.put("name", a.name);
        // the above values should not be set by the provider
        values.remove("_account_name");
        values.remove("_account_type");
        values.remove("is_primary");
        // just mark this account as syncable, to make it available through the sync adapter framework
        ContentResolver.setIsSyncable(a, authority, 1);
        // set syncable if contacts are syncable
        ContentResolver.setSyncAutomatically(a, authority, ContentResolver.getSyncAutomatically(a, ContactsContract.AUTHORITY));
        // return the entry
        return new AddressbookEntry(a, a, id, values);
    }

    /**
     * The addressbook ID.
     */
    public final int id;

    /**
     * The addressbook's account.
     */
    public final Account addressbookAccount;

    /**
     * The {@link ContentValues} representing this addressbook.
     */
    final ContentValues values;

    /**
     * An {@link Account} that belongs to this addressbook. It may be empty, in which case this addressbook has no local account.
     */
    Account localAccount;

    AddressbookEntry(Account localAccount, Account masterAccount, int id, ContentValues values)
    {
        this.localAccount = localAccount;
        addressbookAccount = masterAccount;
        this.id = id;
        this.values = values;
    }

    private boolean isPrimary() {
        // False when there is no local account, since Account.equals(null) is false.
        return addressbookAccount.equals(localAccount);
    }

    /**
     * A primary entry only loses contact sync and keeps its master account; a secondary one has
     * its local account removed and the reference cleared. Nothing happens without a local
     * account.
     */
    public final void removeAccount(Context context) {
        if (isPrimary()) {
            // delegate to master account
            ContentResolver.setIsSyncable(localAccount, ContactsContract.AUTHORITY, 0);
        }
        else if (localAccount != null) {
            // just delete it again
            AccountManager.get(context).removeAccount(localAccount, null, null);
            localAccount = null;
        }
    }

    /**
     * Apply the contents of a {@link ContentValues set} and other local settings to this address book. This method creates a local account if needed and
     * necessary.
     */
    public final void update(Context context, ContentValues updates) {
        // Read before the merge so a change of "visible" can be detected.
        Integer oldViz = values.getAsInteger("visible");

        if (updates != null) {
            // These keys are removed from the caller's ContentValues.
            updates.remove("_id");
            updates.remove("account_name");
            updates.remove("account_type");
            // copy updates to self
            values.putAll(updates);
        }

        Integer synced = values.getAsInteger("synced");
        Integer viz = values.getAsInteger("visible");
        // A local account is created only when none exists and "synced" is 1; clearing "synced"
        // later keeps the account.
        if (localAccount == null && ONE.equals(synced) /* is synced -> create account */) {
            AccountManager am = AccountManager.get(context);
            if (localAccount != null) {
                // the account already exists
            }
            else {
                // create account

                String addrType = values.getAsString("__private_addressbook_account_type");
                // store the account names already in use to avoid duplicates
                final List accName = Arrays.asList(am.getAccountsByType(addrType));

                // find an unused account name
                StringBuilder sb = new StringBuilder(values.getAsString("name"));
                // The base name is restored each round. Name "Work" on master "acct" tries "Work
                // (acct)", then "Work-2 (acct)", "Work-3 (acct)" until it is unused for this
                // account type.
                for (int l = sb.length(), n = 1; true; ++n) {
                    sb.setLength(l);

                    if (n > 1) {
                        sb.append("-").append(n);
                    }
                    sb.append(" (");
                    sb.append(addressbookAccount.name);
                    sb.append(")");
                    localAccount = new Account(sb.toString(), addrType);
                    if (accName.contains(localAccount)) {
                        continue;
                    }
                    break;
                }

                // register new account
                am.addAccountExplicitly(localAccount, "", null);
                ContentResolver.setIsSyncable(localAccount, ContactsContract.AUTHORITY, 1);
                ContentResolver.setSyncAutomatically(localAccount, ContactsContract.AUTHORITY, ONE.equals(values.getAsInteger("synced")));
            }
        }
        else if (localAccount != null && updates != null && updates.containsKey("synced")) {
            ContentResolver.setSyncAutomatically(localAccount, ContactsContract.AUTHORITY, ONE.equals(synced));
        }
        // apply visibility changes
        if (!hasNoAccount() && (oldViz == null && ONE.equals(viz) || oldViz != null && !oldViz.equals(viz))) {
            ContentResolver cr = context.getContentResolver();
            Account a = localAccount;
            boolean v = ONE.equals(viz);
            final ContentValues values = new ContentValues(4);
            values.put("account_name", a.name);
            values.put("account_type", a.type);
            values.put("ungrouped_visible", v ? 1 : 0);

            // The Settings row covers ungrouped contacts. Groups are updated as sync adapter, so
            // the rows are not marked dirty for upload.
            cr.insert(ContactsContract.Settings.CONTENT_URI, values);

            final ContentValues groupValues = new ContentValues(1);
            groupValues.put(ContactsContract.Groups.GROUP_VISIBLE, v ? 1 : 0);
            cr.update(ContactsContract.Groups.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(ContactsContract.Groups.ACCOUNT_NAME, a.name).appendQueryParameter(ContactsContract.Groups.ACCOUNT_TYPE, a.type)
                .build(), groupValues, ContactsContract.Groups.ACCOUNT_NAME + "=? and " + ContactsContract.Groups.ACCOUNT_TYPE + "=?", new String[] {
                    a.name, a.type});
        }
    }

    /**
     * Local account columns, "synced" and "is_primary" are computed live; "synced" reads the
     * contact sync setting instead of the stored value. Columns absent from values yield null.
     */
    public final void fillRow(String[] projection, MatrixCursor.RowBuilder row)
    {
        for (String column : projection)
        {
            if ("_account_name".equals(column))
            {
                row.add(localAccount == null ? null : localAccount.name);
            }
            else if ("_account_type".equals(column))
            {
                row.add(localAccount == null ? null : localAccount.type);
            }
            else if ("synced".equals(column))
            {
                row.add(localAccount != null && ContentResolver.getSyncAutomatically(localAccount, ContactsContract.AUTHORITY) ? 1 : 0);
            }
            else if ("is_primary".equals(column))
            {
                row.add(isPrimary() ? 1 : 0);
            }
            else
            {
                row.add(values.get(column));
            }
        }
    }

    /**
     * Checks if this entry has no local account.
     *
     * @return <code>true</code> if this entry has no {@link Account}, <code>false</code> otherwise.
     */
    public final boolean hasNoAccount()
    {
        return localAccount == null;
    }
}
