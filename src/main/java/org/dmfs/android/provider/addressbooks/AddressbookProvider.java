/*
 * Exposes an in-memory table of addressbooks, a SparseArrayCompat of AddressbookEntry objects
 * keyed by integer ID, and keeps it in an XML file in the app's files directory. onCreate must run
 * first: it reads the authority and two account types from manifest meta-data, registers the URI
 * patterns, loads the file, starts a background handler thread and registers the account listener
 * on that thread. insert, update and delete change the map while holding the provider's lock,
 * notify observers, then post a save to the handler thread, which serializes under the same lock.
 * onAccountsUpdated either rebuilds the map from the device accounts or prunes entries whose
 * accounts have gone.
 */
package org.dmfs.android.provider.addressbooks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.parser.ParseException;
import org.dmfs.xml.pull.XmlObjectPull;
import org.dmfs.xml.serializer.XmlObjectSerializer;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The abstract base class to help you implement an addressbook provider. The provider offers an <code>Addressbooks</code> table, which describes the
 * addressbooks of the master accounts.
 */
public abstract class AddressbookProvider extends ContentProvider implements OnAccountsUpdateListener, DefaultValuesProvider {

    /**
     * Static, so it is shared by every instance in the process; getAuthority fills it once and
     * guards it by being a synchronized static method.
     */
    private static String cachedAuthority = null;

    /**
     * Used by query when the caller passes no projection; fillRow computes _account_name,
     * _account_type, synced and is_primary, and reads every other column from the entry's values.
     */
    private final static String[] DEFAULT_PROJECTION = new String[] {"_id", "account_name", "account_type", "name",
        "_account_name", "_account_type", "source", "sync0", "sync1", "sync2", "sync3", "sync4",
        "sync5", "sync6", "sync7", "sync_version", "is_primary", "synced", "visible" };

    /**
     * Read from the ProviderInfo in onCreate; used for URI matching, MIME types, sync requests and
     * change notifications.
     */
    private String authority;

    /**
     * Accounts of this type are the master accounts whose addressbooks this provider lists.
     */
    private String masterAccountType;

    /**
     * Type given to the local accounts that entries create for their addressbooks;
     * syncAddressbooks also reads existing accounts of this type back into entries.
     */
    private String addressbookAccountType;

    private AccountManager accountManager;

    /**
     * Filled in onCreate: code 1 is the addressbooks directory and code 2 is addressbooks/# for a
     * single entry.
     */
    private UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Bound to the background thread; it runs the account listener callbacks and each save, one
     * after another.
     */
    private Handler handler;
    /**
     * Names of addressbook accounts that syncAddressbooks removed, in the form "name (master
     * name)"; insert compares new entries with them, and the field stays null until a removal
     * happens.
     */
    private Set pendingAccountNames = null;
    /**
     * Keys are kept in ascending order, so keyAt(size() - 1) is the largest ID and new IDs are
     * that value plus one. Guarded by synchronized (this).
     */
    SparseArrayCompat addressbooks;

    /**
     * Returns null when either query parameter is missing or empty; query treats null as "no
     * filter", while insert, update and delete reject it.
     */
    private final static Account accountFromUri(Uri uri)
    {
        String name = uri.getQueryParameter("account_name");
        String type = uri.getQueryParameter("account_type");
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(type))
        {
            return null;
        }

        return new Account(name, type);
    }

    /**
     * GET_META_DATA is requested because onCreate reads the provider's meta-data from the result;
     * both branches throw a RuntimeException when the provider cannot be found.
     */
    @SuppressLint("NewApi")
    private final static ProviderInfo findProviderInfo(Context context, Class providerClass, PackageManager packageManager)
    {
        if (Build.VERSION.SDK_INT > 8)
        {
            try
            {
                return packageManager.getProviderInfo(new ComponentName(context, providerClass), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                throw new RuntimeException("Could not find AddressbookProvider!", e);
            }
        }
        else
        {
            PackageInfo pi;
            try
            {
                pi = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                throw new RuntimeException("Could not find AddressbookProvider!", e);
            }

            // Fallback path: scan the package's providers and match the class's canonical name
            // against each declared provider name.
            String providerName = providerClass.getCanonicalName();
            for (ProviderInfo provider : pi.providers)
            {
                if (providerName.equals(provider.name))
                {
                    return provider;
                }
            }
            throw new RuntimeException("Could not find AddressbookProvider!");
        }
    }

    /**
     * Rebuilds the map from the accounts on the device. Each addressbook-type account with an _id
     * extra becomes an entry; each syncable master account gets one more entry with the next free
     * ID.
     */
    @Deprecated
    private SparseArrayCompat syncAddressbooks(Context context, String masterAccountType, String authority, String addressbookAccountType,
        DefaultValuesProvider addressbookProvider) {
        final AccountManager am = AccountManager.get(context);
        final ContentResolver cr = context.getContentResolver();
        final Account[] slaves = am.getAccountsByType(addressbookAccountType);
        final Account[] masters = am.getAccountsByType(masterAccountType);
        final SparseArrayCompat addressbooks = new SparseArrayCompat(16);
        final Set<Account> removed = new HashSet<Account>(6);

        try {
            for (Account slave : slaves) {
                try {
                    // Each account is handled inside its own try, so an account whose extras fail
                    // to load is skipped and the others still get their entries.
                    AccountExtrasCache aec = new AccountExtrasCache(cr, slave);

                    // try to read the current entry
                    // if there is no ID we don't know how the addressbook account given by the account name should be used,
                    // so we delete it
                    aec.load();
                    Integer i = aec.getInteger("_id");
                    // Without an _id the account cannot be mapped to an entry, so it is removed
                    // and remembered for the forced sync below.
                    if (i == null) {
                        am.removeAccount(slave, null, null);
                        removed.add(slave);
                        continue;
                    }
                    else {
                        // Works on a copy of the cached extras; fromAccountValues also writes the
                        // private account type into these values.
                        ContentValues values = new ContentValues(aec.getValues());
                        // just in case it wasn't changed, make the entry visible
                        values.put("visible", 1);
                        AddressbookEntry entry = AddressbookEntry.fromAccountValues(slave, values);
                        addressbooks.put(entry.id, entry);
                    }
                }
                catch (Exception e) {
                    // The exception is dropped and the loop moves on to the next addressbook
                    // account.
                    continue;
                }
            }
            for (Account master : masters) {
                if (AddressbookEntry.isSyncable(master)) {
                    // IDs go after the largest key so far: with addressbook accounts holding IDs 0
                    // and 3, the first syncable master gets 4 and the next one gets 5; with an
                    // empty map the first gets 0.
                    AddressbookEntry entry = AddressbookEntry.createFromProvider(context, master, authority, addressbooks.size() > 0 ? addressbooks.keyAt(
                        addressbooks.size() - 1) + 1 : 0, addressbookProvider);
                    addressbooks.put(entry.id, entry);
                }
            }
        }
        catch (Exception e) {
        }
        if (removed.size() > 0) {
            // we removed at least one account so we force a sync on all master accounts
            // this should add the accounts back if they are still on the server or remove them all together otherwise
            pendingAccountNames = new HashSet(6);
            // These names let insert spot a removed addressbook when the sync recreates it, and
            // bring it back synced and visible.
            for (Account a : removed) {
                pendingAccountNames.add(a.name);
            }
            for (Account main : masters) {
                final Bundle bundle = new Bundle();
                // The extras ask each master account's sync adapter to sync its collections, and
                // force the sync to run.
                bundle.putBoolean("org.dmfs.SYNC_COLLECTIONS", true);
                bundle.putBoolean("force", true);
                ContentResolver.requestSync(main, authority, bundle);
            }
        }
        return addressbooks;
    }

    /**
     * Returns the authority of the provider.
     *
     * @param context
     *            A {@link Context} to access the {@link PackageManager}.
     *
     * @return The authority of the concrete provider.
     */
    public final static synchronized String getAuthority(Context context)
    {
        // The first call scans the app's declared providers and caches the authority of the first
        // one whose class is AddressbookProvider or a subclass; later calls return the cached
        // value.
        if (cachedAuthority == null)
        {
            final PackageManager packageManager = context.getPackageManager();
            PackageInfo pi;
            try
            {
                pi = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                throw new RuntimeException("Could not find AddressbookProvider!", e);
            }

            // iterate all providers
            for (ProviderInfo provider : pi.providers)
            {
                Class<?> providerClass;
                try
                {
                    // Providers whose class cannot be loaded by this name are skipped, not treated
                    // as errors.
                    providerClass = Class.forName(provider.name);
                }
                catch (ClassNotFoundException e)
                {
                    // ignore this class and continue
                    continue;
                }

                if (AddressbookProvider.class.isAssignableFrom(providerClass))
                {
                    // the provider is a subclass of AddressbookProvider, so we return its authority
                    cachedAuthority = provider.authority;
                    return provider.authority;
                }
            }
            // Thrown when no declared provider extends this class; the authority stays uncached,
            // so the next call scans again.
            throw new RuntimeException(
                "Could not find AddressbookProvider! Make sure you added it to your AndroidManifest.xml.");
        }
        else
        {
            return cachedAuthority;
        }
    }

    /**
     * Runs on the handler thread and takes the provider's lock, so no insert, update or delete can
     * change the map while it is written.
     */
    private final Runnable saveRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (AddressbookProvider.this)
                {
                    saveAddressbooks(getContext(), addressbooks);
                }
            }
        };

    /**
     * Each change posts its own save, and each save writes the whole map, so the last save to run
     * writes the final state.
     */
    private void postUpdate()
    {
        handler.post(saveRunnable);
    }

    /**
     * Writes the whole map to addressbooks.xml under the files directory, in UTF-8, through the
     * AddressbookXml.ADDRESSBOOKS mapping. IO and write errors are ignored, so the in-memory map
     * stays as it is and the next save writes it again.
     */
    private static void saveAddressbooks(Context context, SparseArrayCompat addressbooks)
    {
        File dir = new File(context.getFilesDir(), "org.dmfs.android.provider.addressbook");
        if (!dir.isDirectory())
        {
            dir.mkdirs();
        }

        File file = new File(dir, "addressbooks.xml");
        try
        {
            OutputStream os = new FileOutputStream(file);
            WriteContext serializerContext = new WriteContext();
            XmlObjectSerializer serializer = new XmlObjectSerializer();
            serializer.setOutput(serializerContext, os, "UTF-8");
            serializer.serialize(serializerContext, AddressbookXml.ADDRESSBOOKS, addressbooks);
            os.flush();
            os.close();
        }
        catch (IOException e)
        {
        }
        catch (WriteException e)
        {
        }
    }

    /**
     * Every failure ends in an empty map: no file, an XML, IO or parse error, or a pull that
     * returns null. An empty map makes onAccountsUpdated rebuild the entries from the accounts.
     */
    private static SparseArrayCompat loadAddressbooks(Context context)
    {
        File dir = new File(context.getFilesDir(), "org.dmfs.android.provider.addressbook");
        if (!dir.isDirectory())
        {
            dir.mkdirs();
        }

        File file = new File(dir, "addressbooks.xml");
        if (!file.exists())
        {
            return new SparseArrayCompat(16);
        }
        else
        {
            FileInputStream is = null;
            try
            {
                is = new FileInputStream(file);
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // The pull is namespace aware, matching the XML mapping that the serializer
                // writes.
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(is, "UTF-8");
                XmlObjectPull xsr = new XmlObjectPull(xpp);
                SparseArrayCompat m = (SparseArrayCompat) xsr.pull(AddressbookXml.ADDRESSBOOKS, null, new ParseContext());

                if (m == null)
                {
                    // wrong format or a broken file
                    m = new SparseArrayCompat(16);
                }
                return m;
            }
            catch (XmlPullParserException e)
            {
                return new SparseArrayCompat(16);
            }
            catch (IOException e)
            {
                return new SparseArrayCompat(16);
            }
            catch (ParseException e)
            {
                return new SparseArrayCompat(16);
            }
            finally
            {
                // The stream is closed on every path, including the failure returns above.
                if (is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }
    }

    /**
     * Default for createFromProvider: returning null makes it start from an empty ContentValues;
     * subclasses can override this to give master-account entries default columns.
     */
    @Override
    public ContentValues getDefaultValues(Context context, Account a) {
        return null;
    }

    /**
     * Only single-entry URIs can delete, and only when the entry's master account equals the
     * account given in the URI; a missing or mismatched entry gives 0 and nothing changes.
     */
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs)
    {
        int affected = 0;
        switch (uriMatcher.match(uri))
        {
        case 1:
            throw new UnsupportedOperationException("no deletes allowed on " + uri.toString());
        case 2:
            final Account account = accountFromUri(uri);

            if (account == null)
            {
                throw new IllegalArgumentException("Account must be given in uri");
            }

            // The ID is the last path segment, cast to int to match the map's keys.
            int id = (int) ContentUris.parseId(uri);
            synchronized (this)
            {
                final AddressbookEntry entry = (AddressbookEntry) addressbooks.get(id);
                if (entry == null)
                {
                    affected = 0;
                }
                else if (!entry.addressbookAccount.equals(account))
                {
                    affected = 0;
                }
                else
                {
                    // For a primary entry this turns off contacts sync on the master account;
                    // otherwise it removes the local account, if there is one.
                    entry.removeAccount(getContext());

                    addressbooks.delete(id);
                    affected = 1;
                }
            }
            // Observers are notified and a save is posted only when an entry was removed.
            if (affected > 0)
            {
                getContext().getContentResolver().notifyChange(uri, null, false);
                postUpdate();
            }
            return affected;
        default:
            throw new UnsupportedOperationException("no deletes allowed on " + uri.toString());
        }
    }

    @Override
    public String getType(final Uri uri)
    {
        // Unmatched URIs return null.
        String type = null;
        switch (uriMatcher.match(uri))
        {
        case 1:
            // it's a dir
            type = "vnd.android.cursor.dir/vnd." + authority + ".addressbooks";
            break;
        case 2:
            // it's an item
            type = "vnd.android.cursor.item/vnd." + authority + ".addressbooks";
            break;
        }
        return type;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values)
    {
        int id;
        switch (uriMatcher.match(uri))
        {
        // Insert works only on the directory URI; the ID is assigned here, the master account
        // comes from the URI's query parameters, and a name is required.
        case 1:
            // make sure we don't have an id
            if (values.containsKey("_id"))
            {
                throw new IllegalArgumentException("_ID is set automatically");
            }

            // make sure we have an account_name and account_type
            final Account account = accountFromUri(uri);
            if (account == null)
            {
                throw new IllegalArgumentException("Account must be given in uri");
            }

            if (values.getAsString("name") == null)
            {
                throw new IllegalArgumentException("Addressbook name must not be null");
            }

            // find next free id or use pending name if the master account was deleted before
            synchronized (this)
            {
                // Applies when earlier removals are pending and either the map is empty or this
                // addressbook's account name was one of them. Example: name "Work" under master
                // "alice" matches the pending name "Work (alice)", which is then removed from the
                // set.
                if (pendingAccountNames != null && (addressbooks.size() == 0 || pendingAccountNames.remove(values.getAsString("name") + " ("+ account.name + ")")))
                {
                    // The account was deleted before and now it came back -> auto-sync and show addressbook
                    values.put("synced", 1);
                    values.put("visible", 1);
                }

                // Next free ID: keys {0, 2, 5} give 6, and an empty map gives 0. IDs freed by
                // deletes below the largest key are not reused.
                id = addressbooks.size() > 0 ? (addressbooks.keyAt(addressbooks.size() - 1) + 1) : 0;

                // create sets the account columns and ID, enables sync for a primary entry, and
                // through update may create a local account when synced is 1.
                AddressbookEntry entry = AddressbookEntry.create(getContext(), account, addressbookAccountType, id, values);
                addressbooks.put(id, entry);
            }
            if (id >= 0)
            {
                getContext().getContentResolver().notifyChange(uri, null, false);
                postUpdate();
                // The returned URI carries the new ID so callers can reach the entry through the
                // single-entry pattern.
                return ContentUris.withAppendedId(uri, id);
            }
            return null;
        case 2:
            throw new UnsupportedOperationException("no inserts allowed on " + uri.toString());
        default:
            throw new UnsupportedOperationException("no inserts allowed on " + uri.toString());
        }
    }

    /**
     * Registered with updateImmediately, so it also runs once on the handler thread just after
     * onCreate. An empty map is rebuilt by syncAddressbooks with this provider supplying defaults;
     * otherwise entries whose accounts have disappeared are removed.
     */
    @Override
    public void onAccountsUpdated(Account[] accounts)
    {
        synchronized (this)
        {
            if (addressbooks.size() == 0)
            {
                addressbooks = syncAddressbooks(getContext(), masterAccountType, authority, addressbookAccountType, this);
            }
            else {
                AccountManager am = accountManager;
                SparseArrayCompat ab = addressbooks;

                // All accounts of every type are fetched, because both local and master accounts
                // are checked.
                Account[] currentAccounts = am.getAccounts();
                Set accountMap = new HashSet(Arrays.asList(currentAccounts));
                List<Integer> toRemove = new ArrayList<Integer>(ab.size());

                int len = ab.size();
                for (int i = 0; i < len; ++i)
                {
                    AddressbookEntry e = (AddressbookEntry) ab.valueAt(i);
                    // An entry whose local account has gone is dropped. If only the master account
                    // has gone, the local account is also removed from the device before the entry
                    // is dropped.
                    if (!e.hasNoAccount() && !accountMap.contains(e.localAccount)) {
                        // the local account disappeared
                        toRemove.add(ab.keyAt(i));
                    }
                    else if (!accountMap.contains(e.addressbookAccount)) {
                        // the master account disappeared
                        if (!e.hasNoAccount()) {
                            am.removeAccount(e.localAccount, null, null);
                        }
                        toRemove.add(ab.keyAt(i));
                    }
                }
                // Keys are gathered first and deleted after the loop, because deleting while
                // walking by index would shift the entries still to be checked.
                for (Integer id : toRemove)
                {
                    ab.delete(id);
                }
                if (toRemove.size() > 0)
                {
                    getContext().getContentResolver().notifyChange(AddressbookContract.getContentUri(authority), null, false);
                }
            }
        }
        // A save is posted and observers are notified after every account change, even when
        // nothing changed.
        postUpdate();
        getContext().getContentResolver().notifyChange(AddressbookContract.getContentUri(authority), null, false);
    }

    @Override
    public boolean onCreate()
    {
        final Context context = getContext();
        final PackageManager packageManager = context.getPackageManager();

        // The order below matters: the authority is needed for the URI patterns, and the map must
        // be loaded before the listener is registered, because the listener runs at once on the
        // handler thread and reads the map.
        final ProviderInfo pi = findProviderInfo(context, getClass(), packageManager);

        authority = pi.authority;

        Bundle metaData = pi.metaData;
        // Both account types come from this meta-data, so a provider without it cannot start.
        if (metaData == null)
        {
            throw new RuntimeException("No meta data given in AndroidManifest");
        }

        // get the source's account type
        masterAccountType = metaData.getString("org.dmfs.addressbook.META_MASTER_ACCOUNT_TYPE");
        if (TextUtils.isEmpty(masterAccountType))
        {
            throw new RuntimeException(
                "No master account type given in AndroidManifest. Make sure you've added the meta field org.dmfs.addressbook.META_MASTER_ACCOUNT_TYPE to your provider.");
        }

        // get the addressbook account type
        addressbookAccountType = metaData.getString("org.dmfs.addressbook.META_ADDRESSBOOK_ACCOUNT_TYPE");
        if (TextUtils.isEmpty(addressbookAccountType))
        {
            throw new RuntimeException(
                "No addressbook account type given in AndroidManifest. Make sure you've added the meta field org.dmfs.addressbook.META_ADDRESSBOOK_ACCOUNT_TYPE to your provider.");
        }

        accountManager = AccountManager.get(context);

        uriMatcher.addURI(authority, "addressbooks", 1);
        uriMatcher.addURI(authority, "addressbooks/#", 2);

        addressbooks = loadAddressbooks(context);

        HandlerThread handlerThread = new HandlerThread("addressbook-provider-background-thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // The handler makes the account callbacks run on the background thread, not the main
        // thread.
        accountManager.addOnAccountsUpdatedListener(this, handler, true);

        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder)
    {
        // With no projection, DEFAULT_PROJECTION is used; any requested column that fillRow does
        // not compute is read from the entry's values.
        final String[] realProjection = projection == null ? DEFAULT_PROJECTION : projection;

        MatrixCursor cursor;
        switch (uriMatcher.match(uri))
        {
        case 1:
            int id;
            int len;
            // On the directory URI the account is only a filter: without one every entry is
            // returned, in ascending ID order.
            final Account accountMask = accountFromUri(uri);
            cursor = new MatrixCursor(realProjection);
            synchronized (this)
            {
                len = addressbooks.size();
                for (id = 0; id < len; ++id)
                {
                    final AddressbookEntry entry = (AddressbookEntry) addressbooks.valueAt(id);
                    if (accountMask == null || entry.addressbookAccount.equals(accountMask))
                    {
                        entry.fillRow(realProjection, cursor.newRow());
                    }
                }
            }
            break;
        case 2:
            // On the single-entry URI the account is optional; an unknown ID or a different master
            // account gives an empty cursor, not an error.
            final Account account = accountFromUri(uri);
            id = (int) ContentUris.parseId(uri);
            synchronized (this)
            {
                final AddressbookEntry entry = (AddressbookEntry) addressbooks.get(id);
                cursor = new MatrixCursor(realProjection);
                if (entry != null && (account == null || entry.addressbookAccount.equals(account)))
                {
                    entry.fillRow(realProjection, cursor.newRow());
                }
            }
            break;
        default:
            throw new UnsupportedOperationException("unsupported uri " + uri.toString());
        }
        // Registering the request URI lets the notifyChange calls from insert, update, delete and
        // onAccountsUpdated reach this cursor's observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs)
    {
        int affected = 0;
        switch (uriMatcher.match(uri))
        {
        case 1:
            throw new UnsupportedOperationException("no updates allowed on " + uri.toString());
        case 2:

            // Columns tied to the accounts or the ID are rejected, because they are either fixed
            // keys or derived from the accounts in fillRow.
            if (values.containsKey("_id"))
            {
                throw new IllegalArgumentException("_ID can not be changed");
            }
            if (values.containsKey("account_name"))
            {
                throw new IllegalArgumentException("ACCOUNT_NAME can not be changed");
            }
            if (values.containsKey("account_type"))
            {
                throw new IllegalArgumentException("ACCOUNT_TYPE can not be changed");
            }
            if (values.containsKey("_account_name"))
            {
                throw new IllegalArgumentException("_ACCOUNT_NAME can not be changed");
            }
            if (values.containsKey("_account_type"))
            {
                throw new IllegalArgumentException("_ACCOUNT_TYPE can not be changed");
            }
            if (values.containsKey("is_primary"))
            {
                throw new IllegalArgumentException("IS_PRIMARY can not be changed");
            }

            final Account account = accountFromUri(uri);

            if (account == null)
            {
                throw new IllegalArgumentException("Account must be given in uri");
            }

            // As in delete, the entry must exist and belong to the master account named in the
            // URI; otherwise 0 is returned and nothing changes.
            int id = (int) ContentUris.parseId(uri);
            synchronized (this)
            {
                final AddressbookEntry entry = (AddressbookEntry) addressbooks.get(id);
                if (entry == null)
                {
                    affected = 0;
                }
                else if (!entry.addressbookAccount.equals(account))
                {
                    affected = 0;
                }
                else
                {
                    // Merges the values into the entry; setting synced to 1 can create a local
                    // account, and a change to visible updates the contacts settings and groups of
                    // that account.
                    entry.update(getContext(), values);

                    affected = 1;
                }
            }
            if (affected > 0)
            {
                getContext().getContentResolver().notifyChange(uri, null, false);
                postUpdate();
            }
            return affected;
        }
        // Reached for unmatched URIs; the directory URI throws above.
        throw new UnsupportedOperationException("no updates allowed on " + uri.toString());
    }
}
