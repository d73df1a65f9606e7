package org.dmfs.run;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.SyncAdapterType;
import android.content.SyncResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.dmfs.android.authenticator.AuthTokenSource;
import org.dmfs.android.provider.addressbooks.AddressbookProvider;
import org.dmfs.carddav.authenticator.PasswordHelper;
import org.dmfs.carddav.lib.CardDavPreferences;
import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.carddav.syncadapter.SyncService;
import org.dmfs.contacts.providers.PendingMembershipProvider;
import org.dmfs.dav.RadicaleServer;
import org.dmfs.stubs.ContactsProviderStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;


/**
 * Runs a sync of a CardDAV account against radicale the way Android does (the README's start, not a test):
 * <code>mvn -B -q -o test -Dtest=SyncStart -Dsurefire.failIfNoSpecifiedTests=false</code>.
 * <p>
 * It creates the account as the account setup does, binds the sync service by its intent and asks it for a sync as the system's sync manager
 * does (onPerformSync refuses: the device check fails on every device, shown as a bug notification), then finds the address books (a sync of the
 * address-book provider with <code>org.dmfs.SYNC_COLLECTIONS</code>) and syncs the contacts, both from <code>doSync</code>, behind the checks, and
 * prints the raw contacts of the contacts provider (stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncStart
{
	public static final String[] CARDS = {
		"BEGIN:VCARD\r\nVERSION:3.0\r\nUID:ada\r\nFN:Ada Lovelace\r\nN:Lovelace;Ada;;;\r\nEMAIL;TYPE=WORK:ada@example.org\r\nTEL;TYPE=CELL:+44 20 1234\r\nEND:VCARD\r\n",
		"BEGIN:VCARD\r\nVERSION:3.0\r\nUID:alan\r\nFN:Alan Turing\r\nN:Turing;Alan;;;\r\nEMAIL;TYPE=HOME:alan@example.org\r\nEND:VCARD\r\n",
		"BEGIN:VCARD\r\nVERSION:3.0\r\nUID:grace\r\nFN:Grace Hopper\r\nN:Hopper;Grace;;;\r\nTEL;TYPE=WORK:+1 202 555\r\nEND:VCARD\r\n" };


	/**
	 * The contacts provider stand-in and the app's own providers, with the address-book provider's account updates handed to the main looper as
	 * Android's AccountManager does (Robolectric calls them inside the provider's insert), and the manifest's sync adapters.
	 */
	public static Context setUp() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(PendingMembershipProvider.class, context.getPackageName() + ".pendingmemberships");
		ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(
			context.getString(CardDavPreferences.addressbooksAuthority));
		final AddressbookProvider provider = (AddressbookProvider) client.getLocalContentProvider();
		client.close();
		final Handler handler = new Handler(Looper.getMainLooper());
		AccountManager.get(context).removeOnAccountsUpdatedListener(provider);
		AccountManager.get(context).addOnAccountsUpdatedListener(accounts -> handler.post(() -> provider.onAccountsUpdated(accounts)), handler, false);
		registerSyncAdapters(context);
		return context;
	}


	/**
	 * What Android's sync manager knows of the app's sync adapters: each service for <code>android.content.SyncAdapter</code> in the manifest, with
	 * the authority, account type and flags of its <code>sync-adapter</code> meta-data (Robolectric reads none).
	 */
	public static void registerSyncAdapters(Context context) throws Exception
	{
		List<SyncAdapterType> types = new ArrayList<SyncAdapterType>();
		PackageManager packageManager = context.getPackageManager();
		for (ResolveInfo info : packageManager.queryIntentServices(new Intent("android.content.SyncAdapter").setPackage(context.getPackageName()),
			PackageManager.GET_META_DATA))
		{
			XmlResourceParser parser = info.serviceInfo.loadXmlMetaData(packageManager, "android.content.SyncAdapter");
			while (parser.next() != XmlResourceParser.START_TAG)
			{
			}
			// in the order of their ids, as obtainAttributes wants them
			TypedArray a = context.getResources().obtainAttributes(parser, new int[] { android.R.attr.accountType, android.R.attr.contentAuthority,
				android.R.attr.userVisible, android.R.attr.supportsUploading });
			types.add(new SyncAdapterType(a.getString(1), a.getString(0), a.getBoolean(2, true), a.getBoolean(3, true)));
			a.recycle();
			parser.close();
		}
		ShadowContentResolver.setSyncAdapterTypes(types.toArray(new SyncAdapterType[types.size()]));
	}


	/**
	 * Creates the account as the account setup does: user data URL and USER, the password encrypted by PasswordHelper.
	 */
	public static Account createAccount(Context context, String url, String user, String password, String... userData)
	{
		Account account = new Account(user, context.getString(org.dmfs.carddav.sync.R.string.account_type));
		Bundle data = new Bundle();
		data.putString("URL", url);
		data.putString("USER", user);
		data.putString("authtoken_type", "password:");
		for (int i = 0; i < userData.length; i += 2)
		{
			data.putString(userData[i], userData[i + 1]);
		}
		AccountManager.get(context).addAccountExplicitly(account, PasswordHelper.encryptPassword(context, null, password), data);
		ShadowLooper.idleMainLooper();
		return account;
	}


	/**
	 * Binds the sync service as Android does and returns its binder.
	 */
	public static ISyncAdapter bind(Context context)
	{
		Intent intent = new Intent("android.content.SyncAdapter").setPackage(context.getPackageName());
		IBinder binder = Robolectric.buildService(SyncService.class, intent).create().get().onBind(intent);
		return ISyncAdapter.Stub.asInterface(binder);
	}


	/**
	 * Asks the bound sync adapter for a sync as Android's sync manager does (onPerformSync on the adapter's thread) and waits until it reports back.
	 */
	public static SyncResult startSync(ISyncAdapter adapter, Account account, String authority) throws Exception
	{
		final SyncResult[] result = new SyncResult[1];
		final CountDownLatch finished = new CountDownLatch(1);
		// the adapter takes requests of the system's sync manager only
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		adapter.startSync(new ISyncContext.Stub()
		{
			@Override
			public void sendHeartbeat()
			{
			}


			@Override
			public void onFinished(SyncResult syncResult)
			{
				result[0] = syncResult;
				finished.countDown();
			}
		}, authority, account, new Bundle());
		ShadowBinder.reset();
		if (!finished.await(60, TimeUnit.SECONDS))
		{
			throw new IllegalStateException("no answer from the sync adapter");
		}
		return result[0];
	}


	/**
	 * The notifications shown, one line each.
	 */
	public static String notifications(Context context)
	{
		StringBuilder out = new StringBuilder();
		for (Notification notification : Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
			.getAllNotifications())
		{
			out.append("notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
				.append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		}
		return out.toString();
	}


	/**
	 * What onPerformSync does behind its checks: the credentials of the account's auth token type, then doSync.
	 */
	public static boolean doSync(Context context, Account account, String authority, Bundle extras) throws Exception
	{
		boolean result = new SyncAdapter(context).doSync(account, extras, authority,
			AuthTokenSource.forId(context, AccountManager.get(context).getUserData(account, "authtoken_type")).getCredentialsProvider(context, account));
		ShadowLooper.idleMainLooper();
		return result;
	}


	/**
	 * Finds the address books of the account (sync of the address-book provider with org.dmfs.SYNC_COLLECTIONS), then syncs its contacts.
	 */
	public static boolean sync(Context context, Account account) throws Exception
	{
		Bundle discover = new Bundle();
		discover.putBoolean("org.dmfs.SYNC_COLLECTIONS", true);
		doSync(context, account, context.getString(CardDavPreferences.addressbooksAuthority), discover);
		return doSync(context, account, ContactsContract.AUTHORITY, new Bundle());
	}


	/**
	 * The raw contacts of the contacts provider with their data rows, one line each.
	 */
	public static String rawContacts(Context context)
	{
		StringBuilder out = new StringBuilder();
		Cursor raw = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
			new String[] { "_id", "account_name", "sourceid", "dirty", "deleted" }, null, null, "_id");
		while (raw.moveToNext())
		{
			out.append("raw contact ").append(raw.getLong(0)).append(" account=").append(raw.getString(1)).append(" sourceid=").append(raw.getString(2))
				.append(" dirty=").append(raw.getInt(3)).append(" deleted=").append(raw.getInt(4)).append('\n');
			Cursor data = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "mimetype", "data1", "data2" },
				"raw_contact_id=?", new String[] { raw.getString(0) }, "_id");
			while (data.moveToNext())
			{
				out.append("    ").append(data.getString(0).replace("vnd.android.cursor.item/", "")).append(": ").append(data.getString(1)).append('\n');
			}
			data.close();
		}
		raw.close();
		return out.toString();
	}


	@Test
	public void run() throws Exception
	{
		RadicaleServer server = RadicaleServer.start("ada", "secret");
		try
		{
			String book = server.createAddressbook("contacts", "Contacts");
			for (int i = 0; i < CARDS.length; ++i)
			{
				server.put(book + "card" + i + ".vcf", CARDS[i]);
			}
			Context context = setUp();
			Account account = createAccount(context, server.getUserUrl(), server.user, server.password);
			ISyncAdapter adapter = bind(context);
			System.out.println("sync service binder: " + adapter);
			// Android's sync manager: onPerformSync refuses on this device (shown as a bug notification, if they are on in the debug settings)
			context.getSharedPreferences(context.getPackageName() + "_preferences", 0).edit().putBoolean("bug_notifications", true).commit();
			System.out.println("onPerformSync: " + startSync(adapter, account, ContactsContract.AUTHORITY));
			System.out.print(notifications(context));
			System.out.println("raw contacts after onPerformSync: " + rawContacts(context).length());
			// behind the checks
			System.out.println("sync result: " + sync(context, account));
			System.out.print(rawContacts(context));
		}
		finally
		{
			server.stop();
		}
	}
}
