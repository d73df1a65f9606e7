/*
 * Wraps a subclass's sync in checks and error reporting. It sets up file logging from the app
 * preferences, then may stop early for a device workaround check, an expired trial date, or a
 * network the account does not allow. Only then does it call the abstract sync method. An
 * incomplete run or an out-of-memory error leads to a new sync request, with the
 * EXTRA_REDUCE_SYNC_SET extra halved or doubled. Certificate, authentication, server and
 * connection failures become notifications. Subclasses can call requestImmediateUpdate during sync
 * to set a flag, which onPerformSync resets before each run and reads afterwards; getAuthToken and
 * accountExists are helpers for subclasses.
 */
package org.dmfs.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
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
import android.text.TextUtils;

import java.io.IOException;
import java.io.Serializable;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.conn.ConnectTimeoutException;
import org.dmfs.appOnSdWarning.AppOnSdWarning;
import org.dmfs.bugNotifications.BugNotification;
import org.dmfs.carddav.authenticator.Authenticator;
import org.dmfs.carddav.authenticator.PasswordHelper;
import org.dmfs.carddav.lib.R;
import org.dmfs.dav.exception.DavStatusException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.logging.Logger;
import org.dmfs.notificationwrapper.NotificationWrapper;

/**
 * An abstract sync adapter that checks the allowed data services before calling {@link #sync(Account, Bundle, String, ContentProviderClient, SyncResult)}
 * and reports sync errors to the user.
 * <p>
 * Use {@link #requestImmediateUpdate()} to trigger a resync immediately after the current sync.
 * </p>
 * 
 */
public abstract class AbstractSyncAdapter extends AbstractThreadedSyncAdapter
{

	private static final String TAG = "org.dmfs.syncadapter.SyncAdapter";

	/**
	 * Parses the trial_period resource as year-month-day; Locale.US keeps parsing the same
	 * whatever the device locale.
	 */
	private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	/**
	 * Indicates which networks may be used for sync, as a bit mask of the <code>DATA_SERVICES_*</code> flags.
	 */
	public final static String ACCOUNT_DATA_SERVICES = "DATASERVICES";

	/**
	 * Honour the background data setting in sync. Values:
	 * <ul>
	 * <li><code>null</code> or empty: ignore the background data setting.</li>
	 * <li><code>"exceptwifi"</code>: ignore the setting if Wi-Fi or Ethernet is enabled and active.</li>
	 * </ul>
	 */
	public final static String ACCOUNT_DATA_SERVICES_HONOUR_BACKGROUND_DATA = "HONOURBACKGROUNDDATA";

	/**
	 * Source of the per-account user data (allowed networks, background-data mode, URL) and of
	 * auth tokens.
	 */
	protected final AccountManager mAccountManager;

	protected final Context mContext;

	/**
	 * Each flag is a distinct bit, and the account stores their OR; for example WLAN|3G = 0x9
	 * allows Wi-Fi and any mobile subtype mapped to DATA_SERVICES_3G.
	 */
	public final static int DATA_SERVICES_3G = 0x1;
	public final static int DATA_SERVICES_CDMA = 0x2;
	public final static int DATA_SERVICES_GPRS = 0x4;
	public final static int DATA_SERVICES_WLAN = 0x8;
	public final static int DATA_SERVICES_EDGE = 0x10;
	public final static int DATA_SERVICES_4G = 0x20;
	public final static int DATA_SERVICES_BLUETOOTH = 0x40;
	public final static int DATA_SERVICES_ETHERNET = 0x80;
	public final static int DATA_SERVICES_WIMAX = 0x100;
	/**
	 * This is the sign bit. In checkConnectivity it admits mobile subtypes missing from
	 * SERVICE_TYPES, and any network that reaches the final branch, including Wi-Fi, Bluetooth,
	 * Ethernet or WiMAX whose own flag is clear.
	 */
	public final static int DATA_SERVICES_OTHER = 0x80000000;

	/**
	 * Maps NetworkInfo.getSubtype() values to DATA_SERVICES_* flags; it is consulted only for
	 * TYPE_MOBILE, and a subtype with no entry yields null.
	 */
	public final static Map<Integer, Integer> SERVICE_TYPES = new HashMap<Integer, Integer>();
	static
	{
		SERVICE_TYPES.put(13, DATA_SERVICES_4G);
		SERVICE_TYPES.put(3, DATA_SERVICES_3G);
		SERVICE_TYPES.put(10, DATA_SERVICES_3G);
		SERVICE_TYPES.put(15, DATA_SERVICES_3G);
		SERVICE_TYPES.put(8, DATA_SERVICES_3G);
		SERVICE_TYPES.put(9, DATA_SERVICES_3G);
		SERVICE_TYPES.put(7, DATA_SERVICES_3G);
		SERVICE_TYPES.put(12, DATA_SERVICES_3G);
		SERVICE_TYPES.put(5, DATA_SERVICES_3G);
		SERVICE_TYPES.put(6, DATA_SERVICES_3G);
		SERVICE_TYPES.put(4, DATA_SERVICES_CDMA);
		SERVICE_TYPES.put(14, DATA_SERVICES_CDMA);
		SERVICE_TYPES.put(2, DATA_SERVICES_EDGE);
		SERVICE_TYPES.put(1, DATA_SERVICES_GPRS);
	};

	/**
	 * Integer sync extra; absent or 0 means no reduction. Each out-of-memory error doubles it
	 * (absent, then 2, 4, …, 128), and each incomplete run halves it, removing it once it is 2 or
	 * less.
	 */
	public static final String EXTRA_REDUCE_SYNC_SET = "org.dmfs.syncadapter.REDUCESYNCSET";

	/**
	 * Shared by the certificate and the authentication notification.
	 */
	public static final int AUTHENTICATION_ERROR_NOTIFICATION_ID = 78979;

	public AbstractSyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, autoInitialize);
		mContext = context;
		mAccountManager = AccountManager.get(context);
	}

	/**
	 * Order matters: logging is configured first so later steps are recorded, and the finally
	 * block closes the log on every path, including the early returns.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
	{
		AppOnSdWarning.check(mContext);

		// Same file name as the app's default shared preferences.
		final SharedPreferences preferences = mContext.getSharedPreferences(mContext.getApplicationContext().getPackageName() + "_preferences",
			Context.MODE_PRIVATE);

		// Passes file_log_count minus one, clamped at zero; the default 6 gives 5, and a count of
		// 0 gives 0 rather than -1.
		Logger.deleteOldLogs(mContext, Math.max(preferences.getInt("file_log_count", 6) - 1, 0));

		try
		{
			// file log level 8 turns file logging off
			int fileLogLevel = Integer.parseInt(preferences.getString("file_log_level", String.valueOf(8)));
			if (fileLogLevel != 8)
			{
				Logger.startLogFile(mContext, "sync");
				Logger.enableImmediateFlush();
			}
			else
			{
				// With file logging off, 0 is passed so all earlier logs are dropped.
				Logger.deleteOldLogs(mContext, 0);
			}

			Logger.setFileLogLevel(fileLogLevel);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			// Only API 16, or API 17 from that manufacturer, is checked; an empty
			// jb_bug_workaround_app resource turns the check off.
			if (Build.VERSION.SDK_INT == 16 || (Build.VERSION.SDK_INT == 17 && "samsung".equalsIgnoreCase(Build.MANUFACTURER)))
			{
				if (!TextUtils.isEmpty(mContext.getString(R.string.jb_bug_workaround_app)))
				{
					Logger.v(TAG, "Jelly Bean detected and workaround necessary");

					try
					{
						// getApplicationInfo throws NameNotFoundException when the package is not
						// installed, which shows the notification below.
						mContext.getPackageManager().getApplicationInfo(mContext.getString(R.string.jb_bug_workaround_app), 0);
					}
					catch (PackageManager.NameNotFoundException e)
					{
						Logger.v(TAG, "Workaround app not found");

						new BugNotification.BugNotificationBuilder(mContext).setTicker(R.string.jb_bug_ticker).setTitle(R.string.jb_bug_title)
							.setMessage(mContext.getString(R.string.jb_bug_message, mContext.getString(R.string.app_name),
								mContext.getString(R.string.jb_bug_workaround_app), mContext.getString(R.string.jb_bug_workaround_app_name)))
							.enableHtml(true).ignoreBugReportSetting(true).setSignature("JB_BUG").setNotificationId(92732332).hideDeviceInfo(true)
							.setShowSendReportButton(false).show();
					}

					// The service start is attempted whether or not the app was found; a failure
					// is only logged.
					try
					{
						Intent initWorkaround = new Intent("org.dmfs.jb_workaround.INIT");
						initWorkaround.setPackage(mContext.getString(R.string.jb_bug_workaround_app));
						mContext.startService(initWorkaround);
					}
					catch (Exception e)
					{
						Logger.w(TAG, "could not init workaround app", e);
					}

				}
			}

			/*
			 * stop syncing once the trial period configured in the resources is over
			 */

			try
			{
				// An empty resource disables the trial. A parse failure or any other exception is
				// swallowed by the catch below, so the sync continues.
				String stop_date_string = mContext.getString(R.string.trial_period);
				if (!TextUtils.isEmpty(stop_date_string))
				{
					Date stop_date = DATE_FORMAT.parse(stop_date_string);
					if (stop_date.before(new Date()))
					{
						Logger.i(TAG, "trial period is over, not syncing ...");
						return;
					}
					else
					{
						// Integer division truncates, so 36 hours left logs 1 day.
						Logger.i(TAG, "your trial will expire in "
							+ ((stop_date.getTime() - new Date().getTime()) / 1000 / 3600 / 24) + " days");
					}
				}
			}
			catch (Exception e)
			{
				// ignore
			}

			// -1 has every bit set, so with no stored value every flag test in checkConnectivity
			// passes; the stored value is a decimal string.
			int dataservices = -1;
			String dataServicesString = mAccountManager.getUserData(account, ACCOUNT_DATA_SERVICES);
			if (!TextUtils.isEmpty(dataServicesString))
			{
				dataservices = Integer.parseInt(dataServicesString);
			}
			String honourbackgrounddata = mAccountManager.getUserData(account, ACCOUNT_DATA_SERVICES_HONOUR_BACKGROUND_DATA);

			// Passes the negation of the REQUESTAUTOSYNC extra as manualSync, together with the
			// account's background-data mode.
			if (!checkConnectivity(dataservices, !extras.getBoolean("REQUESTAUTOSYNC", false), honourbackgrounddata))
			{
				Logger.i(TAG, "insufficient connectivity: not syncing " + account.name);
				return;
			}

			Logger.v(TAG, "starting sync ...");
			try
			{
				// Cleared before each run, so only requests made during this sync trigger the
				// immediate rerun.
				mImmediateUpdateRequested = false;
				boolean complete = sync(account, extras, authority, provider, syncResult);
				if (!complete)
				{
					Logger.v(TAG, "sync incomplete - triggering another sync");
					// Halving trace: 8 becomes 4, 4 becomes 2, and 2 (not > 2) removes the extra,
					// so later runs use the full set again.
					if (extras.getInt(EXTRA_REDUCE_SYNC_SET) > 2)
					{
						extras.putInt(EXTRA_REDUCE_SYNC_SET, extras.getInt(EXTRA_REDUCE_SYNC_SET) / 2);
					}
					else
					{
						extras.remove(EXTRA_REDUCE_SYNC_SET);
					}
					// Returns right after the new request, so an immediate-update flag set during
					// this run is not acted on.
					syncResult.moreRecordsToGet = true;
					ContentResolver.requestSync(account, authority, extras);
					return;
				}
				else if (mImmediateUpdateRequested)
				{
					Logger.v(TAG, "immediate resync necessary");
					// The rerun happens at most once per onPerformSync and drops both the
					// reduction and the upload extra; a flag raised during it is ignored.
					extras.remove(EXTRA_REDUCE_SYNC_SET);
					extras.remove(ContentResolver.SYNC_EXTRAS_UPLOAD);
					complete = sync(account, extras, authority, provider, syncResult);
					if (!complete)
					{
						syncResult.moreRecordsToGet = true;
						ContentResolver.requestSync(account, authority, extras);
					}
				}
				Logger.v(TAG, "sync complete");
			}
			catch (OutOfMemoryError e)
			{
				// Doubling trace: absent becomes 2, then 4, …, 128. An error while the value is
				// 128 (> 64) shows a bug notification and stops rescheduling.
				if (extras.getInt(EXTRA_REDUCE_SYNC_SET) > 64)
				{
					new BugNotification.BugNotificationBuilder(mContext, e).show();
					Logger.v(TAG, " " + e.getMessage(), e);
				}
				else
				{
					Logger.e(TAG, "out of memory! Triggering another sync with smaller sync set");
					if (extras.getInt(EXTRA_REDUCE_SYNC_SET) != 0)
					{
						extras.putInt(EXTRA_REDUCE_SYNC_SET, 2 * extras.getInt(EXTRA_REDUCE_SYNC_SET));
					}
					else
					{
						extras.putInt(EXTRA_REDUCE_SYNC_SET, 2);
					}
					ContentResolver.requestSync(account, authority, extras);
				}
			}
			catch (SSLHandshakeException e)
			{
				// Only a handshake failure caused by CertificateException, itself caused by
				// CertPathValidatorException, prompts the user to accept a certificate; other
				// handshake failures fall through to the connection error below.
				Throwable cause = e.getCause();
				if (cause instanceof CertificateException)
				{
					cause = cause.getCause();
					if (cause instanceof CertPathValidatorException)
					{
						// user needs to accept certificate
						Intent intent = new Intent("org.dmfs.carddav.authenticator.ACCEPT_CERTIFICATE");
						intent.setPackage(mContext.getPackageName());
						intent.putExtra("org.dmfs.ACCOUNT", account);
						intent.setData(Uri.parse(mAccountManager.getUserData(account, "URL")));
						CertPath certPath = ((CertPathValidatorException) cause).getCertPath();
						if (certPath != null)
						{
							// Only the first certificate in the path, when a path exists, is
							// attached.
							intent.putExtra("org.dmfs.CERT", (Serializable) certPath.getCertificates().get(0));
						}

						NotificationWrapper notification = new NotificationWrapper(mContext, AUTHENTICATION_ERROR_NOTIFICATION_ID,
							R.string.notification_certificate_error);
						notification.setAutoCancel(true).setTicker(R.string.notification_certificate_error).setIntent(intent)
							.setIcon(android.R.drawable.stat_notify_error);
						notification.update();
						return;
					}
				}
				// Rechecking connectivity keeps failures that coincide with a lost or disallowed
				// network from being reported.
				if (checkConnectivity(dataservices, !extras.getBoolean("REQUESTAUTOSYNC", false), honourbackgrounddata))
				{
					showConnectionError(e);
				}
			}
			catch (ConnectTimeoutException e)
			{
				if (checkConnectivity(dataservices, !extras.getBoolean("REQUESTAUTOSYNC", false), honourbackgrounddata))
				{
					showConnectionError(e);
				}
			}
			catch (UnknownHostException e)
			{
				if (checkConnectivity(dataservices, !extras.getBoolean("REQUESTAUTOSYNC", false), honourbackgrounddata))
				{
					showConnectionError(e);
				}
			}
			catch (SocketTimeoutException e)
			{
				if (checkConnectivity(dataservices, !extras.getBoolean("REQUESTAUTOSYNC", false), honourbackgrounddata))
				{
					showConnectionError(e);
				}
			}
			catch (SocketException e)
			{
				if (checkConnectivity(dataservices, !extras.getBoolean("REQUESTAUTOSYNC", false), honourbackgrounddata))
				{
					showConnectionError(e);
				}
			}
			catch (SSLProtocolException e)
			{
				if (checkConnectivity(dataservices, !extras.getBoolean("REQUESTAUTOSYNC", false), honourbackgrounddata))
				{
					showConnectionError(e);
				}
			}
			catch (SSLException e)
			{
				// SSLHandshakeException and SSLProtocolException extend SSLException, so Java
				// requires their handlers above this one.
				if (checkConnectivity(dataservices, !extras.getBoolean("REQUESTAUTOSYNC", false), honourbackgrounddata))
				{
					showConnectionError(e);
				}
			}
			catch (DavStatusException e)
			{
				// Server errors go to showServerError rather than showConnectionError, so they are
				// reported whatever the report_connection_timeouts preference says.
				if (checkConnectivity(dataservices, !extras.getBoolean("REQUESTAUTOSYNC", false), honourbackgrounddata))
				{
					showServerError(e);
				}
			}
			catch (IOException e)
			{
				if (checkConnectivity(dataservices, !extras.getBoolean("REQUESTAUTOSYNC", false), honourbackgrounddata))
				{
					showConnectionError(e);
				}
			}
			catch (DavException e)
			{
				// user needs to update password
				Intent intent = new Intent(mContext, getPasswordActivity());
				intent.putExtra("account", account);
				intent.putExtra("icon", R.drawable.icon);
				intent.putExtra("label", R.string.label);
				intent.putExtra("authtokentype", getAuthtokenType());

				NotificationWrapper notification = new NotificationWrapper(mContext, AUTHENTICATION_ERROR_NOTIFICATION_ID,
					R.string.authentication_error);
				// The intent carries the notification id so the password activity receives it;
				// auto-cancel is off, so tapping leaves the notification in place.
				intent.putExtra("org.dmfs.PasswordQuery.notificationId", notification.getNotificationId());
				notification.setAutoCancel(false).setTicker(R.string.authentication_error).setIntent(intent)
					.setIcon(android.R.drawable.stat_notify_error);
				notification.update();

				Logger.v(TAG, " " + e.getMessage(), e);
			}
			catch (Exception e)
			{
				Logger.v(TAG, " " + e.getMessage(), e);
				// HTML rendering is enabled only when the message contains a closing tag marker
				// "</"; a null message disables it.
				new BugNotification.BugNotificationBuilder(mContext, e).enableHtml(e.getMessage() != null && e.getMessage().contains("</")).show();
			}
		}
		finally
		{
			// and close the log file channel
			try
			{
				// Runs after every return and every handled error in the try above.
				Logger.closeLogFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Activity opened from the authentication-error notification.
	 */
	protected abstract Class<? extends Activity> getPasswordActivity();

	/**
	 * Passed to the password activity as the "authtokentype" extra.
	 */
	protected abstract String getAuthtokenType();

	/**
	 * The actual sync implementation to be provided by inheriting classes.
	 * 
	 * @param account
	 *            The account to sync.
	 * @param extras
	 *            The sync extras.
	 * @param authority
	 * @param provider
	 * @param syncResult
	 * @return true if sync operation completed, false if it needs another run (resync)
	 * @throws Exception
	 */
	protected abstract boolean sync(Account account, Bundle extras, String authority, ContentProviderClient provider,
		SyncResult syncResult) throws Exception;

	private boolean mImmediateUpdateRequested = false;

	/**
	 * Call this method to trigger a new sync as soon as the current one is finished.
	 */
	protected void requestImmediateUpdate()
	{
		mImmediateUpdateRequested = true;
	}

	/**
	 * Always logs, but shows a notification only when report_connection_timeouts is true (default
	 * false); the exception message becomes the notification signature.
	 */
	private void showConnectionError(Throwable e)
	{
		Logger.v(TAG, " " + e.getMessage(), e);
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getApplicationContext().getPackageName() + "_preferences",
			Context.MODE_PRIVATE);
		if (prefs.getBoolean("report_connection_timeouts", false))
		{
			BugNotification.BugNotificationBuilder builder = new BugNotification.BugNotificationBuilder(mContext).setTitle(R.string.connection_error)
				.setTicker(R.string.connection_error).enableHtml(true)
				.setMessage(mContext.getString(R.string.connection_error_message, e.getClass().getName() + ": " + e.getMessage()))
				.setSignature(e.getMessage());
			builder.show();
		}
	}

	/**
	 * Always shows a notification; the signature is the status code as text, so a 401 gives "401".
	 */
	private void showServerError(DavStatusException e)
	{
		Logger.v(TAG, " " + e.getMessage(), e);

		mContext.getSharedPreferences(mContext.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
		BugNotification.BugNotificationBuilder builder = new BugNotification.BugNotificationBuilder(mContext).setTitle(R.string.server_error)
			.setTicker(R.string.server_error).enableHtml(true)
			.setMessage(mContext.getString(R.string.server_error_message, e.status, e.method, e.getMessage()))
			.setSignature(Integer.toString(e.status));
		builder.show();
	}

	/**
	 * Checks if the active network may be used for sync now.
	 * 
	 * @param dataservices
	 *            allowed conditions for sync.
	 * @param manualSync
	 *            <code>true</code> if the user manually triggered the sync, <code>false</code> if it was automatically scheduled.
	 * @param honourbackgrounddata
	 *            indicates if the background data setting shall be honoured.
	 * @return <code>true</code> if the sync may run on the active network.
	 */
	private boolean checkConnectivity(int dataservices, boolean manualSync, String honourbackgrounddata)
	{
		// Returns false when there is no active network; otherwise the decision depends on the
		// network type, its flag in dataservices, and networkActive.
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

		if (activeNetwork == null)
		{
			return false;
		}
		int networkType = activeNetwork.getType();
		int networkSubtype = activeNetwork.getSubtype();
		boolean networkActive;
		Logger.v(TAG, "background data setting: " + honourbackgrounddata + "  background data value:" + connectivityManager.getBackgroundDataSetting());
		Logger.v(TAG, "network type: " + networkType + "   newtork subtype: " + networkSubtype + "   is connected: " + activeNetwork.isConnected()
			+ "   is available: " + activeNetwork.isAvailable());
		// On API 14+, an available network counts as active when it is connected or no
		// background-data mode is set. Older versions need a connected network and either the
		// system background-data setting or no mode set.
		if (Build.VERSION.SDK_INT >= 14)
		{
			networkActive = activeNetwork.isAvailable() && (activeNetwork.isConnected() || TextUtils.isEmpty(honourbackgrounddata));
		}
		else
		{
			@SuppressWarnings("deprecation")
			boolean backgrounddata = connectivityManager.getBackgroundDataSetting();
			networkActive = activeNetwork.isConnected() && (backgrounddata || TextUtils.isEmpty(honourbackgrounddata));
		}

		// check wifi
		if (networkType == ConnectivityManager.TYPE_WIFI && (dataservices & DATA_SERVICES_WLAN) != 0)
		{
			if (networkActive)
			{
				return true;
			}
			else if ((Build.VERSION.SDK_INT >= 14 ? activeNetwork.isAvailable() : activeNetwork.isConnected())
				&& "exceptwifi".equals(honourbackgrounddata))
			{
				// accept because the connection is active, or we can switch to background data and we should ignore the background data setting
				return true;
			}
			else
			{
				return false;
			}
		}
		// check bluetooth
		else if (networkType == ConnectivityManager.TYPE_BLUETOOTH && (dataservices & DATA_SERVICES_BLUETOOTH) != 0)
		{
			return networkActive;
		}
		// check ethernet
		else if (networkType == ConnectivityManager.TYPE_ETHERNET && (dataservices & DATA_SERVICES_ETHERNET) != 0)
		{
			if (networkActive)
			{
				return true;
			}
			else if ((Build.VERSION.SDK_INT >= 14 ? activeNetwork.isAvailable() : activeNetwork.isConnected())
				&& "exceptwifi".equals(honourbackgrounddata))
			{
				// accept because the connection is active, or we can switch to background data and we should ignore the background data setting
				return true;
			}
			else
			{
				return false;
			}
		}
		// check wimax
		else if (networkType == ConnectivityManager.TYPE_WIMAX && (dataservices & DATA_SERVICES_WIMAX) != 0)
		{
			return networkActive;
		}
		// check mobile connection
		else if (networkType == ConnectivityManager.TYPE_MOBILE)
		{
			// The network must be active. A known subtype must have its flag set, an unknown subtype
			// needs DATA_SERVICES_OTHER.
			Integer mobileType = SERVICE_TYPES.get(networkSubtype);
			// accept only mobile types which are explicitly enabled
			if (networkActive && ((mobileType != null && (mobileType & dataservices) != 0) || (mobileType == null && (DATA_SERVICES_OTHER & dataservices) != 0)))
			{
				return true;
			}
			else
			{
				return false;
			}

		}
		else if ((DATA_SERVICES_OTHER & dataservices) != 0)
		{
			return networkActive;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Tries up to five times. Each OperationCanceledException, AuthenticatorException or
	 * IOException uses one try, and the fifth failure is rethrown. A token that PasswordHelper
	 * does not report as encrypted is invalidated and fetched once more, and the result is then
	 * decrypted.
	 */
	protected String getAuthToken(Account account, String authtokenType) throws OperationCanceledException, AuthenticatorException, IOException
	{
		int tries = 5;
		while (true)
		{
			try
			{
				String authToken = mAccountManager.blockingGetAuthToken(account, authtokenType, true);
				if (!PasswordHelper.isEncrypted(authToken))
				{
					mAccountManager.invalidateAuthToken(Authenticator.getAccountType(mContext), authToken);
					authToken = mAccountManager.blockingGetAuthToken(account, authtokenType, true);
				}
				return PasswordHelper.decryptPassword(mContext, null, authToken);
			}
			catch (OperationCanceledException e)
			{
				if (--tries == 0)
				{
					throw e;
				}
			}
			catch (AuthenticatorException e)
			{
				if (--tries == 0)
				{
					throw e;
				}
			}
			catch (IOException e)
			{
				if (--tries == 0)
				{
					throw e;
				}
			}
		}
	}

	/**
	 * Matches both name and type among accounts of that type; returns false once the account has
	 * been removed.
	 */
	protected boolean accountExists(Account account)
	{
		for (Account acct : mAccountManager.getAccountsByType(account.type))
		{
			if (acct.name.equals(account.name) && acct.type.equals(account.type))
			{
				return true;
			}
		}
		return false;
	}
}
