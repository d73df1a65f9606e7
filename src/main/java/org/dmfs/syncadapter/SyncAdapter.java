package org.dmfs.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.dmfs.android.authenticator.AuthTokenException;
import org.dmfs.android.authenticator.AuthTokenSource;
import org.dmfs.android.authenticator.AuthenticatorBindException;
import org.dmfs.android.authenticator.CredentialsProvider;
import org.dmfs.android.authenticator.credentials.CredentialsProvider2;
import org.dmfs.android.signature.SignatureVerifier;
import org.dmfs.appOnSdWarning.AppOnSdWarning;
import org.dmfs.bugNotifications.BugNotification;
import org.dmfs.carddav.lib.BuildConfig;
import org.dmfs.carddav.lib.R;
import org.dmfs.dav.FatalHttpException;
import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavConnectionException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.dav.exception.DavHttpException;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.sync.SyncException;
import org.dmfs.util.VCardException;

/**
 * Basic SyncAdapter. Concrete sync adapters extend this class and implement {@link #doSync(Account, Bundle, String, CredentialsProvider2)} to actually perform
 * the sync.
 */
public abstract class SyncAdapter extends AbstractThreadedSyncAdapter
{
    /**
     * The {@link Context} for this sync adapter.
     */
    protected final Context context;

    /**
     * The {@link AccountManager} that keeps track of accounts and holds information about them.
     */
    protected final AccountManager accountManager;

    /**
     * A {@link SimpleDateFormat} used to parse the expiry date in Trial versions.
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * A map that maps mobile network subtypes to own network flags.
     */
    public final static Map<Integer, Integer> networkTypeFlags;
    static
    {
        // Mobile subtypes map to bits 1, 2, 4, 16 and 32. These do not collide with the bits
        // isSyncAllowed uses for other network types (0x08, 0x40, 0x80, 0x100, 0x80000000).
        // Several subtypes share bit 1, so one setting covers all of them.
        networkTypeFlags = new HashMap<Integer, Integer>();
        networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_LTE, 32);
        networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_UMTS, 1);
        networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_HSPA, 1);
        networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_HSPAP, 1);
        networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_HSDPA, 1);
        networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_HSUPA, 1);
        networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_1xRTT, 1);
        networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_EVDO_B, 1);
        networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_EVDO_0, 1);
        networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_EVDO_A, 1);
        networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_CDMA, 2);
        networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_EHRPD, 2);
        networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_EDGE, 16);
        networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_GPRS, 4);
    }

    /**
     * Set this flag to true, to request a resync.
     */
    private boolean immediateResync = false;

    /**
     * The result of the last sync procedure.
     */
    private Future<Boolean> syncFuture = null;


    /**
     * Creates a new SyncAdapter for the given {@link Context}.
     */
    public SyncAdapter(Context context)
    {
        // autoInitialize is true, so an account whose syncable state is unknown is set syncable
        // rather than given an initialization-only sync.
        super(context, true);
        this.context = context;
        accountManager = AccountManager.get(context);

    }

    /**
     * Increment a sync failure counter for the given account.
     * 
     * @param account
     *            The account to increment.
     * @param field
     *            The field to increment.
     * @return The resulting counter value.
     */
    private int incrementFailureCount(Account account, String field)
    {
        // A missing or unparsable value counts as 0, so the first failure stores "1". Callers
        // compare the returned count against a threshold.
        String count = accountManager.getUserData(account, field);
        int countInt = 0;
        try
        {
            if (count != null)
                countInt = Integer.parseInt(count);
        }
        catch (NumberFormatException e)
        {
        }

        // Pre-increment: the stored and returned values are the same.
        accountManager.setUserData(account, field, Integer.toString(++countInt));

        Logger.e(SyncAdapter.class.getName(), "sync failed " + countInt + " time(s) in series. Failing counter: " + field);

        return countInt;
    }


    /**
     * Query the package of the authenticator for the given accountType.
     * 
     * @param accountType
     * @return The package name of the authenticator or {@code null} if there is none.
     */
    private String findAuthenticatorPackage(String accountType)
    {
        // The first authenticator whose type matches wins. TextUtils.equals tolerates a null type.
        for (AuthenticatorDescription description : accountManager.getAuthenticatorTypes())
        {
            if (TextUtils.equals(description.type, accountType))
            {
                return description.packageName;
            }
        }
        return null;
    }


    /**
     * Shows a notification when the accounts' service provider is no longer alive.
     */
    private void reportConnectionError(Throwable e, Account account)
    {
        Logger.i(SyncAdapter.class.getName(), "connection error: " + e.getMessage(), e);

        // 72 h = 259,200,000 ms; the long literals keep the product from overflowing int. The
        // report_connection_timeouts preference forces a notification on every connection error.
        // The notification id and tag come from the message, with a null message becoming "null",
        // so repeated identical errors replace each other.
        SharedPreferences preferences = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", 0);

        // notify after 72 hours without a successful sync
        if (millisSinceLastSuccess(account, "last_successfull_sync") > 72L * 3600L * 1000L || preferences.getBoolean("report_connection_timeouts", false))
        {
            // notify the end user
            new BugNotification(context)
                    .setNotificationId(String.valueOf(e.getMessage()).hashCode())
                    .setSummary(R.string.bugNotificationsOn)
                    .setTicker(R.string.bugNotificationsOn)
                    .setTitle(R.string.bugNotificationsOn)
                    .setUserVisible(true)
                    .setMessage(
                            context.getString(R.string.org_dmfs_carddav_Sync_messageServerDown,
                                    e.getClass().getName() + ": " + e.getMessage(), account.name))
                    .setAppName(R.string.appName)
                    .setTag(e.getMessage()).show();
        }
    }

    /**
     * Wait until the last sync is complete.
     * 
     * @throws InterruptedException
     * @throws ExecutionException
     * @return {@code true} if the sync run was successful, {@code false} if not.
     */
    protected final boolean waitForSyncFuture() throws InterruptedException, ExecutionException, TimeoutException
    {
        // Returns false when no sync has been started. Otherwise blocks for up to 30 seconds and
        // throws TimeoutException after that.
        return syncFuture == null ? false : syncFuture.get(30, TimeUnit.SECONDS);
    }

    /**
     * Check if sync with the given (dataService-setting) and the given background data setting is allowed.
     * 
     * @param context
     * @param dataServices
     * @param honourBackgroundData
     * @return
     */
    public static boolean isSyncAllowed(Context context, int dataServices, String honourBackgroundData)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mNetworkInfo = cm.getActiveNetworkInfo();

        // No active network means no sync, whatever dataServices allows.
        if (mNetworkInfo == null)
        {
            return false;
        }
        else
        {
            int networkType = mNetworkInfo.getType();
            int subtype = mNetworkInfo.getSubtype();
            boolean allowed;

            Logger.v(SyncAdapter.class.getName(), "background data setting: " + honourBackgroundData + "  background data value:"
                    + cm.getBackgroundDataSetting());
            Logger.v(SyncAdapter.class.getName(), "network type: " + networkType + "   newtork subtype: " + subtype + "   is connected: "
                    + mNetworkInfo.isConnected() + "   is available: " + mNetworkInfo.isAvailable());
            if (Build.VERSION.SDK_INT >= 14)
            {
                // for ICS and newer we need to check whether network is available and the background data setting isn't a hard no-background data setting
                // available means we have a route
                allowed = mNetworkInfo.isAvailable() && (mNetworkInfo.isConnected() || TextUtils.isEmpty(honourBackgroundData));
            }
            else
            {
                // for older versions we just check isConnected and the background data flag
                allowed = mNetworkInfo.isConnected()
                        && (cm.getBackgroundDataSetting() || TextUtils.isEmpty(honourBackgroundData));
            }

            // 0x08: Wi-Fi, 0x40: Bluetooth, 0x80: Ethernet, 0x100: WiMAX, 0x80000000: other networks
            if (networkType == ConnectivityManager.TYPE_WIFI && (dataServices & 0x08) != 0)
            {
                // "exceptwifi" lets an available or connected Wi-Fi network sync even when the
                // background-data check above said no. The Ethernet branch below applies the same
                // rule.
                allowed |= (Build.VERSION.SDK_INT >= 14 ? mNetworkInfo.isAvailable() : mNetworkInfo.isConnected())
                        && "exceptwifi".equals(honourBackgroundData);
            }
            else if (networkType == ConnectivityManager.TYPE_BLUETOOTH && (dataServices & 0x40) != 0
                    || networkType == ConnectivityManager.TYPE_WIMAX && (dataServices & 0x100) != 0)
            {
                // Bluetooth and WiMAX only depend on the general connectivity check above
            }
            else if (networkType == ConnectivityManager.TYPE_ETHERNET && (dataServices & 0x80) != 0)
            {
                allowed |= (Build.VERSION.SDK_INT >= 14 ? mNetworkInfo.isAvailable() : mNetworkInfo.isConnected())
                        && "exceptwifi".equals(honourBackgroundData);
            }
            else if (networkType == ConnectivityManager.TYPE_MOBILE)
            {
                // for mobile networks we need to check the subtype to differentiate between 2G, 3G, and 4G networks
                Integer flag = networkTypeFlags.get(subtype);
                // Every subtype needs the connectivity result above. A listed subtype also needs
                // its own bit. A subtype missing from networkTypeFlags also needs the 0x80000000
                // bit. Example: dataServices 5
                // (bits 1 and 4) on a subtype mapped to 16 gives false.
                allowed = allowed && (flag != null && (flag & dataServices) != 0 || flag == null && (dataServices & 0x80000000) != 0);
            }
            else
            {
                // Reached by network types not listed above and by listed types whose bit in
                // dataServices is cleared. These also need the connectivity result above and the
                // 0x80000000 bit.
                allowed = allowed && (dataServices & 0x80000000) != 0;
            }

            return allowed;

        }
    }

    /**
     * Get milliseconds since last successful sync. We calculate the difference between the given user data field and the current time.
     */
    private long millisSinceLastSuccess(final Account account, final String key)
    {
        // A missing key yields 0, because the current time is subtracted from itself. Such an
        // account never triggers the 72-hour notification on its own. An unparsable value yields
        // the full epoch time, which always exceeds 72 hours.
        final String lastSuccessString = accountManager.getUserData(account, key);

        long diff = System.currentTimeMillis();
        try
        {
            diff = System.currentTimeMillis() - (lastSuccessString == null ? System.currentTimeMillis() : Long.parseLong(lastSuccessString));
        }
        catch (NumberFormatException e)
        {
        }

        // Integer division gives whole hours, e.g. 90,000,000 ms logs 25.
        Logger.i(SyncAdapter.class.getName(), "last successfull sync was " + diff / 3600 / 1000 + " hours ago");

        return diff;
    }

    /**
     * Check if the given account is still present. This is useful to ensure that the sync is stopped if the account is removed.
     * 
     * @param account
     *            The {@link Account} to check.
     * @return <code>true</code> if the account is present, <code>false</code> otherwise.
     */
    protected final boolean isAccountPresent(Account account)
    {
        // The name is compared too, because getAccountsByType returns every account of this type.
        for (Account acc : accountManager.getAccountsByType(account.type))
        {
            if (acc.name.equals(account.name) && acc.type.equals(account.type))
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Perform the actual sync. This method should return <code>true</code> if this sync procedure completed the sync (or no changes were to be published),
     * <code>false</code> otherwise (for example if design constraints interrupted sync).
     * 
     * Note: You should regularly call {@link #isAccountPresent(Account)} to see if the Account for which we're performing a sync is still present. You
     * probably want to abort sync if it's not.
     * 
     * @param account
     *            The {@link Account} we are syncing with.
     * @param extras
     *            The extras of the sync request.
     * @param authority
     *            The content provider authority we are supposed to sync.
     * @param credentials
     *            A {@link CredentialsProvider2} instance to retrieve user name, password, servername, etc.
     * @return
     * @throws IOException
     * @throws InterruptedException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws ExecutionException
     * @throws TimeoutException
     * @throws DavAuthException
     * @throws DavHttpException
     * @throws DavException
     * @throws SyncException
     * @throws VCardException
     * @throws MimeDirParseException
     * @throws MimeDirException
     */
    protected abstract boolean doSync(Account account, Bundle extras, String authority, final CredentialsProvider2 credentials)
            throws IOException, InterruptedException, KeyStoreException, NoSuchAlgorithmException, CertificateException, ExecutionException, TimeoutException,
            DavAuthException, DavHttpException, DavException, SyncException, VCardException, MimeDirParseException,
            MimeDirException;

    /**
     * Perform the actual sync.
     * 
     * @see AbstractThreadedSyncAdapter#onPerformSync(android.accounts.Account, android.os.Bundle, java.lang.String, android.content.ContentProviderClient,
     *      android.content.SyncResult)
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
    {

        AppOnSdWarning.check(context);

        // All four checks must pass, and evaluation stops at the first failure. A failure returns
        // before log setup, so there is no log file to close.
        boolean verified = SignatureVerifier.verifySignature(context, BuildConfig.CN, Build.BRAND)
                && SignatureVerifier.verifySignature(context, BuildConfig.CN2, Build.MANUFACTURER)
                && SignatureVerifier.verifySignature(context, BuildConfig.CN3, Build.MODEL)
                && SignatureVerifier.verifySignature(context, BuildConfig.CN4, Build.PRODUCT);

        if (!verified)
        {
            Logger.e(SyncAdapter.class.getName(), "invalid device");
            new BugNotification(context).setMessage("not syncing - invalid device").show();
            return;
        }

        // Same file name the framework uses for default shared preferences; mode 0 is private.
        // file_log_count defaults to 6, so the cleanup below passes 5, and a count of 0 or less is
        // clamped to 0.
        SharedPreferences preferences = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", 0);

        // cleanup old logs
        Logger.deleteOldLogs(context, Math.max(preferences.getInt("file_log_count", 6) - 1, 0));

        try
        {
            // a level of 8 disables file logging
            int level = Integer.parseInt(preferences.getString("file_log_level", String.valueOf(8)));
            if (level != 8)
            {
                // file logging is enabled - set it up now

                // initialize the logger
                Logger.startLogFile(context, authority);

                // be sure to flush on write
                Logger.enableImmediateFlush();
            }
            else
            {
                // disable previous log files, if any
                Logger.deleteOldLogs(context, 0);

                // With file logging off, logcat output is limited to errors.
                Logger.setLogcatLevel(Log.ERROR);
            }

            // Applied in both branches, so level 8 is still passed to the logger.
            Logger.setFileLogLevel(level);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // The finally closes the log file on every exit from this block, including the trial and
        // token-refresh returns.
        try
        {
            // Grouping: (SDK 16 on any device, or SDK 17-18 with the manufacturer check) and a
            // non-empty jbwapp resource. The KitKat branch below uses the same pattern: SDK 19 on
            // any device, 20-22 only with the manufacturer check. An empty jbwapp resource skips
            // both checks.
            if ((Build.VERSION.SDK_INT == 16 || Build.VERSION.SDK_INT >= 17 && Build.VERSION.SDK_INT < 19
                    && "samsung".equalsIgnoreCase(Build.MANUFACTURER)) && !TextUtils.isEmpty(context.getString(R.string.jbwapp)))
            {
                // check whether the workaround app for the Jelly Bean background data issue is installed
                Logger.v(SyncAdapter.class.getName(), "Jelly Bean detected and workaround necessary");
                try
                {
                    // Only used as an installed-or-not probe. NameNotFoundException means the
                    // package is absent.
                    context.getPackageManager().getApplicationInfo(context.getString(R.string.jbwapp), 0);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    Logger.v(SyncAdapter.class.getName(), "Workaround app not found");
                    // nope - doesn't seem to be installed, show notification
                    new BugNotification(context).setTitle(R.string.JBBUG_MAIL).setTicker(R.string.jbbug_notify_message)
                    .setSummary(R.string.jbbug_notify_message).setAppName(R.string.appName)
                    .setMessage(context.getString(R.string.jbbug_notify_long, context.getString(R.string.adaptedApptName),
                            context.getString(R.string.jbwapp), context.getString(R.string.jbwappLabel))).setUserVisible(true).setPersistent()
                    .setTag("JB_BUG").setNotificationId(92732332).setSilent().setReportable(false).show();
                }
            }
            else if ((Build.VERSION.SDK_INT == 19 || Build.VERSION.SDK_INT > 19
                    && Build.VERSION.SDK_INT < 23 && "samsung".equalsIgnoreCase(Build.MANUFACTURER))
                    && !TextUtils.isEmpty(context.getString(R.string.jbwapp)))
            {
                // check whether the workaround app for the KitKat issue is installed
                try
                {
                    context.getPackageManager().getApplicationInfo(context.getString(R.string.jbwapp), 0);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    Logger.v(SyncAdapter.class.getName(), "Workaround app not found");
                    // nope - doesn't seem to be installed, show notification
                    new BugNotification(context).setTitle(R.string.kitkatbug_notify_message).setTicker(R.string.kitkatbug_notify_message)
                    .setSummary(R.string.kitkatbug_notify_message).setAppName(R.string.appName)
                    .setMessage(context.getString(R.string.kitkatbug_notify_long, context.getString(R.string.adaptedApptName),
                            context.getString(R.string.jbwapp), context.getString(R.string.jbwappLabel))).setUserVisible(true).setPersistent()
                    .setTag("KITKAT_BUG").setNotificationId(92732333).setSilent().setReportable(false).show();
                }
            }

            // Also true when no authenticator is registered for this account type, since
            // findAuthenticatorPackage then returns null.
            if (!context.getPackageName().equals(findAuthenticatorPackage(account.type)))
            {
                // we're not the authenticator

                Logger.w(SyncAdapter.class.getName(), "we're not authenticator, kicking workaround app in the ***");
                try
                {
                    Intent startIntent = new Intent("org.dmfs.jb_workaround.INIT");
                    startIntent.setPackage(context.getString(R.string.jbwapp));
                    context.startService(startIntent);
                    // Polls at most 10 times, 5 seconds apart, so the sync thread can block for
                    // about 50 seconds. It stops as soon as this package owns the authenticator.
                    // Any exception, including an interrupt, is logged and the sync continues
                    // either way.
                    for (int i = 0; i < 10; ++i)
                    {
                        if (!context.getPackageName().equals(findAuthenticatorPackage(account.type)))
                        {
                            Thread.sleep(5000);
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    Logger.w(SyncAdapter.class.getName(), "could not init workaround app", e);
                }
            }

            // check for trials
            try
            {
                String trialExpiry = context.getString(R.string.TRIAL_EXPIRY_DATE);
                if (!TextUtils.isEmpty(trialExpiry))
                {
                    // Parsed as local midnight in yyyy-MM-dd format, so the trial ends at the
                    // start of the given day. The day count below is truncated, e.g. 36 hours left
                    // logs 1 day. A parse failure is swallowed and the sync proceeds.
                    Date expiryDate = dateFormat.parse(trialExpiry);
                    if (expiryDate.before(new Date()))
                    {
                        // expired.
                        Logger.i(SyncAdapter.class.getName(), "trial period is over, not syncing ...");
                        // Returning here still runs the finally that closes the log file.
                        return;
                    }
                    else
                    {
                        Logger.i(SyncAdapter.class.getName(), "your trial will expire in "
                                + ((expiryDate.getTime() - new Date().getTime()) / 1000 / 3600 / 24) + " days");
                    }
                }
            }
            catch (Exception e)
            {
                // ignore
            }

            // check if push is enabled
            String pushOnly = accountManager.getUserData(account, "enable_push");
            // sync unless this sync was triggered by push and push is disabled
            if (!extras.getBoolean("org.dmfs.pushframework.PUSH_TRIGGER", false)
                    || Boolean.parseBoolean(pushOnly) || pushOnly == null && Boolean.parseBoolean(context.getString(R.string.PUSH_DEFAULT)))
            {
                // Reached when the sync was not push-triggered, when enable_push is "true", or
                // when enable_push is unset and PUSH_DEFAULT is "true". Boolean.parseBoolean
                // treats null and any value other than a case-insensitive "true" as false.
                int dataServices;
                String tmp = accountManager.getUserData(account, "DATASERVICES");
                if (TextUtils.isEmpty(tmp))
                {
                    // -1 has all 32 bits set, so with no DATASERVICES value every network type and
                    // mobile subtype passes the bit tests, including 0x80000000.
                    dataServices = -1;
                }
                else
                {
                    dataServices = Integer.parseInt(tmp);
                }

                // An empty or null value means the background-data restriction is ignored.
                // "exceptwifi" lets Wi-Fi and Ethernet override it.
                String honourBackgroundData = accountManager.getUserData(account, "HONOURBACKGROUNDDATA");

                if (isSyncAllowed(context, dataServices, honourBackgroundData))
                {
                    Logger.v(SyncAdapter.class.getName(), "starting sync ...");

                    // get authtoken
                    String authTokenId = accountManager.getUserData(account, "authtoken_type");

                    // Normalization written back to the account: null becomes "password:", "http"
                    // becomes "http:", and "oauth2:google.com:" loses its trailing colon. Only
                    // token types starting with oauth2:google.com are stored without a trailing
                    // colon once they contain one.
                    if (authTokenId == null)
                    {
                        // no token set, use password token
                        authTokenId = "password:";
                        accountManager.setUserData(account, "authtoken_type", "password:");
                    }
                    else if (!authTokenId.contains(":"))
                    {
                        // add ':' - this makes things easier
                        authTokenId = authTokenId + ":";
                        accountManager.setUserData(account, "authtoken_type", authTokenId);
                    }
                    else if (authTokenId.startsWith("oauth2:google.com") && authTokenId.endsWith(":"))
                    {
                        // remove the trailing ':' from Google OAuth2 token types
                        authTokenId = authTokenId.substring(0, authTokenId.length() - 1);
                        accountManager.setUserData(account, "authtoken_type", authTokenId);
                    }
                    CredentialsProvider credentialsProvider = null;

                    try
                    {
                        AuthTokenSource authTokenProvider = AuthTokenSource.forId(context, authTokenId);

                        // An unknown token type falls back to the password source and is
                        // persisted, so later runs do not repeat the failed lookup.
                        if (authTokenProvider == null)
                        {
                            // no authenticator found for the given id. Reset to default password authenticator
                            authTokenProvider = AuthTokenSource.forId(context, "password:");
                            accountManager.setUserData(account, "authtoken_type", "password:");
                        }

                        credentialsProvider = authTokenProvider.getCredentialsProvider(context, account);
                        // The provider hands the user name and password to doSync.
                        CredentialsProvider2 credentials = credentialsProvider;

                        immediateResync = false;

                        // Initiate sync ...
                        if (!doSync(account, extras, authority, credentials))
                        {
                            // sync didn't run completely. More changes might head our way.
                            // Halve a reduced sync set size or remove it, then trigger another sync.
                            Logger.v(SyncAdapter.class.getName(), "sync incomplete - triggering another sync");

                            // getInt returns 0 when the key is absent. An incomplete run halves a
                            // value above 2 and removes a value of 2 or less, e.g. 16 -> 8 -> 4 ->
                            // 2 -> removed over four incomplete runs. The changed extras are
                            // passed to requestSync below, so the follow-up sync sees the new
                            // value.
                            if (extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") > 2)
                            {
                                extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") / 2);
                            }
                            else
                            {
                                extras.remove("org.dmfs.syncadapter.REDUCESYNCSET");
                            }
                            // report more records to get and trigger another sync
                            syncResult.moreRecordsToGet = true;

                            // moreRecordsToGet and the explicit request both ask for another pass
                            // with the updated extras.
                            ContentResolver.requestSync(account, authority, extras);
                        }
                        else
                        {
                            if (immediateResync)
                            {
                                // sync wants to do another pass
                                Logger.v(SyncAdapter.class.getName(), "immediate resync necessary");

                                // remove the reduced sync set size to prevent yet another resync
                                extras.remove("org.dmfs.syncadapter.REDUCESYNCSET");

                                // also remove upload, since that was already handled
                                extras.remove("upload");

                                if (!doSync(account, extras, authority, credentials))
                                {
                                    syncResult.moreRecordsToGet = true;
                                    ContentResolver.requestSync(account, authority, extras);
                                }
                            }

                            // Failure counters and the last-success timestamp are reset only for
                            // runs without these restricting extras. last_successfull_sync feeds
                            // the 72-hour check in reportConnectionError, and sync_bind_fail_count
                            // feeds the bind-failure threshold below.
                            if (!extras.containsKey("org.dmfs.SYNC_PENDING_OPERATIONS") && !extras.containsKey("org.dmfs.SYNC_COLLECTIONS"))
                            {
                                // sync successful - reset sync failure counters
                                accountManager.setUserData(account, "sync_fail_count", "0");
                                accountManager.setUserData(account, "last_successfull_sync", Long.toString(System.currentTimeMillis()));
                                accountManager.setUserData(account, "sync_bind_fail_count", "0");
                            }

                            // we're done - broadcast an intent
                            Intent syncCompleteIntent = new Intent("org.dmfs.android.contacts.SYNC_COMPLETE");
                            // The broadcast is restricted to this package, so only its own
                            // receivers get the account.
                            syncCompleteIntent.putExtra("account", account);
                            syncCompleteIntent.setPackage(context.getPackageName());
                            context.sendBroadcast(syncCompleteIntent);
                            Logger.i(SyncAdapter.class.getName(), "sync complete");
                        }

                        // Runs only when doSync returned without throwing, complete or not. The
                        // framework then sees no error counts from this run, while
                        // moreRecordsToGet set above is kept.
                        syncResult.stats.clear();
                    }
                    catch (OutOfMemoryError e)
                    {
                        // REDUCESYNCSET doubles on each out-of-memory retry: absent (0) becomes 2,
                        // then 4, 8, 16, 32, 64, 128. Only a value above 64 stops retrying. So
                        // with no halving in between, the eighth out-of-memory error in a row
                        // shows a bug notification instead of requesting another sync.
                        if (extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") > 64)
                        {
                            new BugNotification(context, e).show();
                            Logger.v(SyncAdapter.class.getName(), " " + e.getMessage(), e);
                        }
                        else
                        {
                            Logger.e(SyncAdapter.class.getName(), "out of memory! Triggering another sync with smaller sync set");

                            if (extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") != 0)
                            {
                                extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") * 2);
                            }
                            else
                            {
                                extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", 2);
                            }
                            ContentResolver.requestSync(account, authority, extras);
                        }
                    }
                    catch (SSLException e)
                    {
                        // SSLException and the socket exceptions caught below are all subclasses
                        // of IOException, so their clauses must stay ahead of the IOException
                        // clause or they would never be reached. The cause chain is only walked in
                        // the first branch, so in the else branch cause is still e.
                        Throwable cause = e;

                        if (Boolean.parseBoolean(context.getString(R.string.ALLOW_SELFSIGNED_CERTS)))
                        {
                            // self-signed certs are allowed
                            // prompt the user to accept the certificate
                            Certificate cert = null;
                            // The certificate carried by FatalHttpException is only a fallback.
                            // The walk below replaces it when the cause chain holds a
                            // CertificateException whose direct cause is a
                            // CertPathValidatorException with a non-null path. If nothing matches,
                            // the loop ends on a null cause and cert keeps its value, possibly
                            // null.
                            if (e instanceof FatalHttpException)
                            {
                                cert = ((FatalHttpException) e).getCertificate();
                            }

                            // we may need to unpack some exceptions to find the certificate
                            while (cause != null)
                            {
                                if (!(cause instanceof CertificateException))
                                {
                                    cause = cause.getCause();
                                    continue;
                                }

                                cause = cause.getCause();
                                if (!(cause instanceof CertPathValidatorException))
                                {
                                    if (cause != null)
                                    {
                                        cause = cause.getCause();
                                    }
                                    continue;
                                }

                                CertPath path = ((CertPathValidatorException) cause).getCertPath();
                                if (path == null)
                                {
                                    cause = cause.getCause();
                                    continue;
                                }

                                // In a CertPath the certificate at index 0 is the target
                                // certificate, so this is the one the user is asked to accept.
                                cert = path.getCertificates().get(0);
                                break;
                            }
                            Intent confirmCertIntent = new Intent("org.dmfs.carddav.authenticator.ACCEPT_CERTIFICATE");
                            confirmCertIntent.setPackage(context.getPackageName());
                            confirmCertIntent.putExtra("org.dmfs.ACCOUNT", account);
                            confirmCertIntent.setData(Uri.parse(accountManager.getUserData(account, "URL")));
                            confirmCertIntent.putExtra("org.dmfs.CERT", cert);

                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

                            notificationBuilder.setAutoCancel(true);
                            notificationBuilder.setTicker(context.getString(R.string.certificate_notify_title));
                            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, confirmCertIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                            notificationBuilder.setSmallIcon(android.R.drawable.stat_notify_error);
                            notificationBuilder.setContentTitle(context.getString(R.string.certificate_notify_title));
                            notificationBuilder.setContentText(context.getString(R.string.appName));

                            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(78979,
                                    notificationBuilder.build());
                        }
                        else if (isSyncAllowed(context, dataServices, honourBackgroundData))
                        {
                            reportConnectionError(cause, account);
                        }
                    }
                    catch (ConnectTimeoutException e)
                    {
                        // Connectivity is checked again so that errors caused by the network
                        // dropping mid-sync are not reported. numIoExceptions > 0 makes SyncResult
                        // report a soft error, which lets the framework reschedule with backoff.
                        if (isSyncAllowed(context, dataServices, honourBackgroundData))
                        {
                            reportConnectionError(e, account);
                        }
                        syncResult.stats.numIoExceptions = 1;
                    }
                    catch (UnknownHostException e)
                    {
                        if (isSyncAllowed(context, dataServices, honourBackgroundData))
                        {
                            reportConnectionError(e, account);
                        }
                        syncResult.stats.numIoExceptions = 1;
                    }
                    catch (SocketTimeoutException e)
                    {
                        if (isSyncAllowed(context, dataServices, honourBackgroundData))
                        {
                            reportConnectionError(e, account);
                        }
                        syncResult.stats.numIoExceptions = 1;
                    }
                    catch (SocketException e)
                    {
                        if (isSyncAllowed(context, dataServices, honourBackgroundData))
                        {
                            reportConnectionError(e, account);
                        }
                        syncResult.stats.numIoExceptions = 1;
                    }
                    catch (DavConnectionException e)
                    {
                        if (isSyncAllowed(context, dataServices, honourBackgroundData))
                        {
                            reportConnectionError(e, account);
                        }
                        syncResult.stats.numIoExceptions = 1;
                    }
                    catch (IOException e)
                    {
                        if (isSyncAllowed(context, dataServices, honourBackgroundData))
                        {
                            reportConnectionError(e, account);
                        }
                        syncResult.stats.numIoExceptions = 1;
                    }
                    catch (DavException | AuthTokenException e)
                    {
                        // authentication error

                        if (credentialsProvider != null && credentialsProvider.isTokenBased())
                        {
                            // tokens may become invalid over time. Try to invalidate the token and get a new one.
                            try
                            {
                                // The cached token is invalidated before a new one is requested.
                                // notifyAuthFailure is true, so the AccountManager may post its
                                // own prompt. If a new token arrives, the method returns without
                                // the password notification and the next scheduled sync uses it. A
                                // null token is turned into an AuthTokenException, caught below,
                                // and the flow falls through to the password query.
                                credentialsProvider.invalidate(context, account);
                                String token = accountManager.blockingGetAuthToken(account, authTokenId, true);
                                if (token == null)
                                {
                                    // re-retrieving of the auth token failed
                                    throw new AuthTokenException("couldn't get auth token");
                                }
                                // got a new token, stop here
                                return;
                            }
                            catch (OperationCanceledException canceled)
                            {
                                Logger.i(SyncAdapter.class.getName(), "authentication error " + canceled.getMessage(), canceled);

                            }
                            catch (AuthenticatorException authException)
                            {
                                Logger.i(SyncAdapter.class.getName(), "authentication error " + authException.getMessage(), authException);

                            }
                            catch (IOException authException)
                            {
                                Logger.i(SyncAdapter.class.getName(), "authentication error " + authException.getMessage(), authException);

                            }
                            catch (AuthTokenException authException)
                            {
                                Logger.i(SyncAdapter.class.getName(), "authentication error " + authException.getMessage(), authException);

                            }
                        }

                        Intent passwordIntent = new Intent("org.dmfs.carddav.authenticator.QUERY_PASSWORD");
                        passwordIntent.setPackage(context.getPackageName());
                        passwordIntent.putExtra("account", account);
                        passwordIntent.putExtra("icon", R.drawable.icon);
                        passwordIntent.putExtra("label", R.string.labelPwRequest);
                        // we need to get the right authenticator for the call
                        String tokenType = accountManager.getUserData(account, "authtoken_type");
                        // The data URI selects the authenticator that handles the query. A null or
                        // "http" token type maps to "password:".
                        passwordIntent.setData(Uri.parse(tokenType == null || "http".equals(tokenType) ? "password:" : tokenType));
                        // The query activity receives the notification id. The certificate
                        // notification uses the same id 78979, so either one replaces the other.
                        passwordIntent.putExtra("org.dmfs.PasswordQuery.notificationId", 78979);

                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

                        notificationBuilder.setAutoCancel(false);
                        notificationBuilder.setTicker(context.getString(R.string.password_notify_title));
                        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, passwordIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        notificationBuilder.setSmallIcon(android.R.drawable.stat_notify_error);
                        notificationBuilder.setContentTitle(context.getString(R.string.password_notify_title));
                        notificationBuilder.setContentText(context.getString(R.string.appName));

                        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(78979,
                                notificationBuilder.build());

                        Logger.i(SyncAdapter.class.getName(), "authentication error " + e.getMessage(), e);

                    }
                    catch (AuthenticatorBindException e)
                    {
                        // unable to bind service to authenticator
                        if (incrementFailureCount(account, "sync_bind_fail_count") >= 3)
                        {
                            Logger.i(SyncAdapter.class.getName(), " " + e.getMessage(), e);
                            // The notification is user-visible only when the exception message
                            // contains "</". A null message keeps it hidden.
                            new BugNotification(context, e).setUserVisible(e.getMessage() != null && e.getMessage().contains("</"))
                                    .setAppName(R.string.appName).show();
                        }
                    }
                    catch (SecurityException e)
                    {
                        // unable to bind service to authenticator
                        if (incrementFailureCount(account, "sync_bind_fail_count") >= 3)
                        {
                            Logger.i(SyncAdapter.class.getName(), " " + e.getMessage(), e);
                            new BugNotification(context, e).setUserVisible(e.getMessage() != null && e.getMessage().contains("</"))
                                    .setAppName(R.string.appName).show();
                        }
                    }
                    catch (AuthenticatorException e)
                    {
                        // unable to bind service to authenticator
                        if (incrementFailureCount(account, "sync_bind_fail_count") >= 3)
                        {
                            Logger.i(SyncAdapter.class.getName(), " " + e.getMessage(), e);
                            new BugNotification(context, e).setUserVisible(e.getMessage() != null && e.getMessage().contains("</"))
                                    .setAppName(R.string.appName).show();
                        }
                    }
                    catch (Exception e)
                    {
                        // any other exception
                        Logger.i(SyncAdapter.class.getName(), " " + e.getMessage(), e);

                        // Unlike the bind failures, there is no counter here, so every unexpected
                        // exception shows a notification.
                        new BugNotification(context, e).setUserVisible(e.getMessage() != null && e.getMessage().contains("</"))
                                .setAppName(R.string.appName).show();
                    }

                }
                else
                {
                    Logger.i(SyncAdapter.class.getName(), "insufficient connectivity: not syncing " + account.name);
                }
            }
            else
            {
                Logger.i(SyncAdapter.class.getName(), "push is disabled - not syncing on push trigger");
            }
        }
        finally
        {
            // A failure to close the log file is only printed and never masks the outcome of the
            // sync.
            try
            {
                Logger.closeLogFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
