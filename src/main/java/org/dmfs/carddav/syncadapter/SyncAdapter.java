/*
 * Runs one sync pass for a CardDAV account, driven by settings stored in the account's user data.
 * With the collections flag set, or for one specific legacy server host, it only discovers the
 * server's address books and mirrors them as local groups, then returns. Otherwise it walks every
 * sync-enabled local group and builds a CardDavClient for each one. It compares the stored sync
 * version with the server token to decide whether a full fetch is needed. It then runs a
 * SyncRunner between the server vCards and the local contacts, commits the changes and stores the
 * new token. Push subscription state is collected during the loop and registered once at the end.
 */
package org.dmfs.carddav.syncadapter;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.credentials.CredentialsProvider2;
import org.dmfs.android.davpush.transport.PushSubscriber;
import org.dmfs.carddav.AccountConnectionFactory;
import org.dmfs.carddav.Config;
import org.dmfs.carddav.lib.CardDavPreferences;
import org.dmfs.carddav.photosync.DisplayPhotoLoader;
import org.dmfs.carddav.photosync.PhotoSyncService;
import org.dmfs.contacts.AddressBookCursor;
import org.dmfs.contacts.ContactsManager;
import org.dmfs.contacts.ContactsProviderHelper;
import org.dmfs.contacts.ContactsSource;
import org.dmfs.contacts.SyncOptions;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.TrustStoreLoader;
import org.dmfs.dav.acl.PrivilegeNames;
import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.dav.exception.DavHttpException;
import org.dmfs.dav.report.ReportNames;
import org.dmfs.dav.resources.CardDavAddressbookResource;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.sync.SyncCallback;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.SyncRunner;
import org.dmfs.sync.SyncStrategy;
import org.dmfs.util.CertificateParser;
import org.dmfs.util.VCardException;
import org.dmfs.vcardadapter.VCardSource;

/**
 * Sync adapter for CardDAV address books.
 */
public final class SyncAdapter extends org.dmfs.syncadapter.SyncAdapter
{
    private static final String TAG = "org.dmfs.carddav.syncadapter.SyncAdapter";

    /**
     * The base number of cards in one sync set, depends on the API level.
     */
    private final static int MAX_SYNC_SET_SIZE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 80 : 40;

    /**
     * These static flags are shared by every instance. doSync overwrites some of them from the
     * account being synced, so they hold the values of the most recent sync.
     */
    public static boolean syncPhoneticNames = false;
    public static boolean syncIm = false;
    public static boolean syncOnStartup = true;
    public static boolean syncOnResume = true;

    public static boolean syncRelations = false;

    public static boolean useSyncToken = false;
    public static boolean debugSync = false;
    public static boolean noSplitTypes = false;

    public static String groupType = null;

    public SyncAdapter(Context context)
    {
        super(context);
        Config.setConfig(this.context);
    }


    /**
     * The broadcast is limited to this app's package, so only receivers inside the same package
     * get it. The synced account is attached as the "account" extra.
     */
    private final void broadcastSyncComplete(Account account) {
        Intent broadcast = new Intent("org.dmfs.android.contacts.SYNC_COMPLETE");
        broadcast.putExtra("account", account);
        broadcast.setPackage(context.getPackageName());
        context.sendBroadcast(broadcast);
    }

    @Override
    public final boolean doSync(Account account, Bundle extras, String authority, CredentialsProvider2 credentialsProvider) throws IOException, InterruptedException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException, ExecutionException, TimeoutException, DavAuthException, DavHttpException, DavException, SyncException,
            VCardException, MimeDirParseException, MimeDirException {

        DisplayPhotoLoader.initInstance(context.getApplicationContext());

        extras.getBoolean("upload", false);

        Map<String, String> topics = null;
        URI pushServerUri = null;
        String pushVal = accountManager.getUserData(account, "enable_push");

        // An explicit "enable_push" value always wins, so "false" disables push even when the
        // default is true. The resource default is used only when the key is absent.
        boolean allowPush = Boolean.parseBoolean(pushVal) || (pushVal == null && Boolean.parseBoolean(context.getString(CardDavPreferences.enable_push_default)));
        PushSubscriber pushSubscriber = new PushSubscriber(context, account, authority);

        pushSubscriber.resetTtl();

        String user = accountManager.getUserData(account, "USER");
        // Sync becomes read-only when the "RO" flag is "true" or when waitForSyncFuture() returns
        // true.
        boolean readOnly = Boolean.parseBoolean(accountManager.getUserData(account, "RO")) || waitForSyncFuture();
        boolean syncRemoteOnly = Boolean.parseBoolean(accountManager.getUserData(account, "SRO"));
        boolean preemptiveAuth = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));
        boolean syncCollections = extras.getBoolean("org.dmfs.SYNC_COLLECTIONS", false);
        // This branch only updates the local list of address books and then returns. No contacts
        // are synced in this pass.
        if (syncCollections | accountManager.getUserData(account, "URL").contains("carddav.messagingengine.com"))
        {
            String uri = accountManager.getUserData(account, "URL");

            if (uri.contains("carddav.messagingengine.com"))
            {
                // The rewritten URL is saved back to the account, so later syncs start from the
                // new host and skip this rewrite.
                uri = uri.replace("carddav.messagingengine.com", "carddav.fastmail.com");
                accountManager.setUserData(account, "URL", uri);
            }

            CardDavClient myClient = new CardDavClient(uri);

            try
            {
                // If "socket_timeout" is missing or not numeric, parseInt throws. The exception is
                // swallowed and the client keeps its default timeout.
                myClient.setSocketTimeout(Integer.parseInt(accountManager.getUserData(account, "socket_timeout")));
            }
            catch (Exception e1)
            {
                // do nothing
            }

            myClient.setUserAgent(context.getString(CardDavPreferences.carddav_user_agent), new org.dmfs.dav.AccountAuthHeaderFactory(context));

            if (Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification")))
            {
                myClient.setHostnameVerifier(new AllowAllHostnameVerifier());
            }

            myClient.configureAuthenticator(AccountConnectionFactory.create(context, account));
            myClient.setKeyStore(new TrustStoreLoader(context).keyStore);
            myClient.setCredentialsProvider(credentialsProvider);
            myClient.setCredentials(credentialsProvider.getCredentials(), preemptiveAuth);

            try
            {
                // The result is keyed by address book URL. Each value is passed on as the second
                // argument of insertGroup.
                Map<String, String> addressBookList = myClient.findAddressbooks(URI.create(uri).getRawPath());

                // When discovery returns nothing, local groups are left untouched rather than all
                // being deleted.
                if (!addressBookList.isEmpty())
                {
                    ContactsManager cmanager = new ContactsManager(context, account);
                    AddressBookCursor myContactGroups = cmanager.queryGroups();
                    Set<String> contactGroups = new HashSet<String>();

                    while (myContactGroups.hasNext())
                    {
                        myContactGroups.next();
                        contactGroups.add(myContactGroups.getUrl());
                    }
                    myContactGroups.close();

                    // This pass does set subtraction. Server URLs not found locally are inserted,
                    // and URLs still present on the server are removed from the set. Whatever
                    // stays in contactGroups exists only locally.
                    for (Map.Entry<String, String> pairs : addressBookList.entrySet())
                    {
                        if (!contactGroups.contains(pairs.getKey()))
                        {
                            Logger.v("org.dmfs.carddav.syncadapter.SyncAdapter", "adding addressbook " + pairs.getKey());
                            cmanager.insertGroup(pairs.getKey(), pairs.getValue(), false, true);
                        }
                        else
                        {
                            contactGroups.remove(pairs.getKey()); // address book still exists on the server, keep it
                        }
                    }

                    // The groups are queried again so the new inserts are included. Any group
                    // whose URL is left in the stale set is deleted.
                    AddressBookCursor myUpdatedContactGroups = cmanager.queryGroups();
                    while (myUpdatedContactGroups.hasNext())
                    {
                        myUpdatedContactGroups.next();
                        if (contactGroups.contains(myUpdatedContactGroups.getUrl()))
                        {
                            Logger.v("org.dmfs.carddav.syncadapter.SyncAdapter", "removing addressbook " + myUpdatedContactGroups.getUrl());
                            cmanager.deleteGroup(myUpdatedContactGroups.getId());
                        }
                    }
                    myUpdatedContactGroups.close();
                    cmanager.flush();
                }

            }
            catch (Exception e)
            {
                // do nothing
            }
            // Any exception during discovery is dropped above, so this branch reports success
            // whatever happened.
            return true; // done here
        }

        syncIm = Boolean.parseBoolean(accountManager.getUserData(account, "sync_im"));
        syncPhoneticNames = Boolean.parseBoolean(accountManager.getUserData(account, "sync_phonetic_names"));
        syncRelations = Boolean.parseBoolean(accountManager.getUserData(account, "sync_relations"));
        groupType = accountManager.getUserData(account, "group_type");

        // The group type is written to the contacts provider only when the account is writable.
        if (groupType != null && !readOnly)
        {
            ContactsProviderHelper.setGroupType(context.getContentResolver(), groupType, account.type, account.name);
        }

        String conflictPolicy = accountManager.getUserData(account, "CONFLICTPOLICY");
        String certificateString = accountManager.getUserData(account, "CERT");
        X509Certificate certificate = certificateString != null ? CertificateParser.parse(certificateString) : null;

        int reduceSyncSet = extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET");
        // A missing extra reads as 0 and becomes factor 1. A factor whose double exceeds the
        // maximum is capped at half the maximum. With a maximum of 80: 0 becomes 1, 30 stays 30
        // (60 ≤ 80), and 50 becomes 40 (100 > 80).
        reduceSyncSet = reduceSyncSet == 0 ? 1 : ((reduceSyncSet * 2 > MAX_SYNC_SET_SIZE) ? MAX_SYNC_SET_SIZE / 2 : reduceSyncSet);

        if (reduceSyncSet > 1)
        {
            Logger.v(TAG, "reducing sync set by factor " + reduceSyncSet);
        }

        // For accounts without a stored address book URL, the account URL is used. Groups with no
        // URL of their own fall back to it.
        if (accountManager.getUserData(account, "address_book_url") == null)
        {
            accountManager.setUserData(account, "address_book_url", accountManager.getUserData(account, "URL"));
        }

        boolean result = true;

        ContactsManager contactManager = new ContactsManager(context, account);
        AddressBookCursor myGroups = contactManager.queryGroups();

        // The trust store is loaded once here and shared by every per-group client. It is also
        // used for the push transport after the loop.
        KeyStore keyStore = new TrustStoreLoader(context).keyStore;

        try
        {
            while (myGroups.hasNext())
            {
                myGroups.next();

                if (!myGroups.isSyncEnabled())
                {
                    Logger.v(TAG, "Not Syncing " + myGroups.getUrl() + " " + user + " - sync disabled!");
                    continue;
                }

                Account groupsAccount = myGroups.getAccount();
                String syncVersion = myGroups.getSyncVersion();
                ContactsProviderHelper.prepareAccount(context, groupsAccount.name, groupsAccount.type);

                Logger.v(TAG, "Syncing " + myGroups.getUrl() + " " + user);

                // setup CardDavClient
                CardDavClient myClient = new CardDavClient(myGroups.getUrl() == null ? accountManager.getUserData(account, "address_book_url") : myGroups.getUrl());
                myClient.configureAuthenticator(AccountConnectionFactory.create(context, account));

                if (Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification")))
                {
                    myClient.setHostnameVerifier(new AllowAllHostnameVerifier());
                }

                // The client id is attached only when push is allowed, so the server can link
                // these requests to this push subscriber.
                String clid = pushSubscriber.getToken(account);
                if (clid != null && allowPush)
                {
                    // send the push client id with the requests
                    myClient.addRequestInterceptor(new org.dmfs.android.davpush.http.ClientIdInterceptor(clid));
                }

                myClient.setKeyStore(keyStore); // use the already loaded key store
                myClient.setSslVerification(Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls")));
                myClient.setCredentialsProvider(credentialsProvider);
                myClient.setPushEnabled(allowPush);
                myClient.setCredentials(credentialsProvider.getCredentials(), preemptiveAuth);
                try
                {
                    myClient.setSocketTimeout(Integer.parseInt(accountManager.getUserData(account, "socket_timeout")));
                }
                catch (Exception e)
                {
                    Logger.v(TAG, "could not set socket timeout: " + e.getMessage());
                }

                String userAgent = context.getString(CardDavPreferences.carddav_user_agent);
                if (!TextUtils.isEmpty(userAgent))
                {
                    myClient.setUserAgent(userAgent, new org.dmfs.dav.AccountAuthHeaderFactory(context));
                }

                if (certificate != null)
                {
                    myClient.addTrustedCertificate(certificate);
                }

                // A failed connect returns from doSync at once. Remaining groups are skipped and
                // FULLSYNC is not cleared, but the finally block still closes the cursor and
                // disconnects push.
                if (!myClient.connect())
                {
                    return true; // abort sync
                }

                // hack for Basic auth
                if ("BASIC".equalsIgnoreCase(myClient.getAuthSchemeName()))
                {
                    myClient.setPreemptiveAuthentication(true);
                }

                CardDavAddressbookResource remoteAddressbook = myClient.fetchAddressbook();
                // The address book counts as writable if it grants any of write, all or
                // write-content. Otherwise the sync falls back to one way.
                boolean remoteTargetReadOnly = !(remoteAddressbook.hasPrivilege(PrivilegeNames.write) || remoteAddressbook.hasPrivilege(PrivilegeNames.all) || remoteAddressbook
                        .hasPrivilege(PrivilegeNames.writeContent));

                if (remoteTargetReadOnly)
                {
                    Logger.i(TAG, "address book on server is read-only - switching to one-way-sync");
                }

                boolean oneWaySync = readOnly || remoteTargetReadOnly;

                if (!oneWaySync)
                {
                    myClient.allowWrites();
                }
                else
                {
                    Logger.v(TAG, "one-way-sync enabled or remote is not writable - syncing read only");
                }

                // The address book's description is used as the push URL. Topics and server URI
                // come from the last address book in the loop that had one, because each match
                // overwrites them.
                String pushUrl = remoteAddressbook.getDescription();
                if (pushUrl != null)
                {
                    pushSubscriber.subscribe(pushUrl);
                    topics = remoteAddressbook.getProperties();
                    pushServerUri = remoteAddressbook.getIconUri();
                }

                ContactsManager contactsManager = new ContactsManager(context, groupsAccount);

                ContactsProviderHelper helper = new ContactsProviderHelper(context, groupsAccount.name, groupsAccount.type);

                if (!oneWaySync)
                {
                    // UIDs are assigned to local contacts only when local changes may be uploaded.
                    contactsManager.assignUids();
                }
                ContactsSource source = new ContactsSource(contactsManager, helper);

                // Clearing the stored version means no server token can equal it, so the
                // comparisons below always pick a full sync.
                if (source.getEntities().length == 0)
                {
                    // No local contacts, reset the sync version.
                    syncVersion = "";
                }
                boolean needsSync;
                if (remoteAddressbook.supportsReport(ReportNames.SYNC_COLLECTION))
                {
                    String remoteSyncToken = remoteAddressbook.getSyncToken();
                    // sync using sync-token
                    if (!TextUtils.isEmpty(remoteSyncToken) && remoteSyncToken.length() > 1 && remoteSyncToken.equals(syncVersion))
                    {
                        // Same sync tag, no need to sync
                        Logger.i(TAG, "no changes on remote address book, faking sync-collection");
                        myClient.reset();
                        needsSync = false;
                    }
                    else
                    {
                        needsSync = true;
                        // With sync-collection support the stored version is sent as the starting
                        // token. The etag branch below always passes null and lists the whole
                        // collection.
                        myClient.sync(syncVersion);
                    }
                }
                else
                {
                    String remoteSyncTag = remoteAddressbook.getSyncToken();
                    // sync using etag
                    if (!TextUtils.isEmpty(remoteSyncTag) && remoteSyncTag.length() > 1 && remoteSyncTag.equals(syncVersion))
                    {
                        // Same sync tag, no need to sync
                        Logger.i(TAG, "no changes on remote address book, faking sync-collection");
                        myClient.reset();
                        needsSync = false;
                    }
                    else
                    {
                        myClient.sync(null);
                        needsSync = true;
                    }
                }

                // The flag given to SyncOptions is false only when the device manufacturer string
                // equals "samsung", ignoring case.
                SyncCallback syncCallback = new SyncOptions(!"samsung".equalsIgnoreCase(Build.MANUFACTURER));

                // create a source to read cards from
                VCardSource serverSource = new VCardSource(myClient);

                // Split-server override only applies to one-way syncs where the account's "SRO"
                // flag is set.
                boolean syncWithSplitServerOverride = oneWaySync && syncRemoteOnly;
                SyncRunner syncRunner = new SyncRunner(serverSource, source, oneWaySync, syncWithSplitServerOverride, syncCallback);
                // Worked numbers: with a maximum of 80 and factor 1, each run handles sets of 80
                // and commits every 40. With factor 40, the sets hold 2 cards and the commit
                // interval is 1.
                syncRunner.setCommitInterval(MAX_SYNC_SET_SIZE / reduceSyncSet / 2);

                boolean synced;

                // on one way sync or with the "server" conflict policy use strategy 1
                if (TextUtils.equals(conflictPolicy, "server") || oneWaySync)
                {
                    synced = syncRunner.run(new SyncStrategy(SyncStrategy.RESOLVE_SOURCE_WINS), MAX_SYNC_SET_SIZE / reduceSyncSet);
                }
                else
                {
                    synced = syncRunner.run(new SyncStrategy(SyncStrategy.RESOLVE_DEST_WINS), MAX_SYNC_SET_SIZE / reduceSyncSet);
                }

                // If the account disappeared during the run, nothing is committed and no token is
                // stored. The broadcast is still sent so listeners are not left waiting.
                if (!isAccountPresent(groupsAccount))
                {
                    Logger.w(TAG, "account has been removed during sync, not committing changes");
                    myClient.shutdown();
                    broadcastSyncComplete(groupsAccount);
                    continue;
                }

                // The order is: runner commit first, then the provider flush, then client
                // shutdown.
                syncRunner.commit();
                helper.flush();
                myClient.shutdown();

                // A second check catches account removal during commit, so no token is stored for
                // a deleted account.
                if (!isAccountPresent(groupsAccount))
                {
                    Logger.w(TAG, "account has been removed during commit, not storing sync token");
                    broadcastSyncComplete(groupsAccount);
                    continue;
                }

                if (synced)
                {

                    // Photos are synced only when a real sync ran and the client has no changes
                    // left to send.
                    if (!myClient.hasChanges() && needsSync)
                    {
                        PhotoSyncService.startSyncIfNeeded(context, groupsAccount);
                    }

                    contactsManager.enableAggregation();
                    broadcastSyncComplete(groupsAccount);

                    // save the tag or hash for the next sync
                    String newSyncVersion = remoteAddressbook.getSyncToken();

                    if (myGroups.getUrl() == null)
                    {
                        // legacy support
                        contactManager.setSource(myGroups.getId(), accountManager.getUserData(account, "address_book_url"));
                    }

                    contactManager.setSyncVersion(myGroups.getId(), newSyncVersion);
                    Logger.i(TAG, "storing synctoken: " + newSyncVersion);

                }

                // A group counts as complete only if it synced, left no pending client changes and
                // was not flagged incomplete. One failing group makes the whole result false.
                result &= synced && !myClient.hasChanges() && !syncCallback.isIncomplete();
            }

            // Push transport is registered once, after all groups are done, using the data kept
            // from the loop.
            if (pushServerUri != null && allowPush)
            {
                pushSubscriber.subscribeWithTransport(topics, pushServerUri, keyStore, Boolean
                        .parseBoolean(accountManager.getUserData(account, "no_hostname_verification")) ? new AllowAllHostnameVerifier() : null, credentialsProvider);
            }
        }
        finally
        {
            // close addressbook cursor
            myGroups.close();
            // Push is disconnected on every exit path, including the early return and exceptions.
            pushSubscriber.disconnect();
        }

        // FULLSYNC is cleared only when the loop finishes without an early return or exception.
        accountManager.setUserData(account, "FULLSYNC", "false");

        return result;
    }
}
