package org.dmfs.run;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.android.authorityservices.AuthorityService;
import org.dmfs.carddav.lib.CardDavPreferences;
import org.dmfs.dav.RadicaleServer;
import org.dmfs.stubs.SyncStatusListenersShadow;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;


/**
 * The host's part of starting the app under Robolectric, as Android would: it resolves an intent against the app's
 * manifest and launches the Activity, sends the broadcast, binds the Service or queries the provider, then prints
 * what came back. The contacts provider stand-in is registered; with <code>-Daccount=user:password</code> a radicale
 * server is started with that user and an address book, and a CardDAV account for it is stored as the app stores it; with
 * <code>-Dsynced</code> the account is synced once and its address book's account is the account.
 * <p>
 * <code>mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dstart="VERB ARG [name=value ...]"</code>
 * with VERB one of <code>activity</code>, <code>broadcast</code>, <code>service</code> (ARG an action or a class
 * name; name=value pairs become String extras, <code>data=URI</code> the intent's data, <code>account</code> the
 * account), <code>query</code> (ARG a content URI) or <code>fragment</code> (ARG a fragment class, hosted for the account in a
 * plain FragmentActivity).
 * </p>
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStatusListenersShadow.class)
public class Start
{
	private final Application mContext = RuntimeEnvironment.getApplication();

	private Account mAccount;


	@Test
	public void start() throws Exception
	{
		SyncStart.setUp();
		String[] args = System.getProperty("start", "activity org.dmfs.authenticator.ADD_ACCOUNT").trim().split("\\s+");
		RadicaleServer server = System.getProperty("account") == null ? null : startServer(System.getProperty("account"));
		try
		{
			if ("query".equals(args[0]))
			{
				query(Uri.parse(args[1]));
				return;
			}
			if ("fragment".equals(args[0]))
			{
				fragment(args[1]);
				return;
			}
			Intent intent = intent(args);
			if ("activity".equals(args[0]))
			{
				activity(intent);
			}
			else if ("broadcast".equals(args[0]))
			{
				mContext.sendBroadcast(intent);
				shadowOf(Looper.getMainLooper()).idle();
				printEffects();
			}
			else if ("service".equals(args[0]))
			{
				service(intent);
			}
		}
		finally
		{
			if (server != null)
			{
				server.stop();
			}
		}
	}


	private RadicaleServer startServer(String credentials) throws Exception
	{
		String[] userPassword = credentials.split(":", 2);
		RadicaleServer server = RadicaleServer.start(userPassword[0], userPassword[1]);
		System.out.println("radicale: " + server.createAddressbook("contacts", "Contacts"));
		mAccount = SyncStart.createAccount(mContext, server.getUserUrl(), userPassword[0], userPassword[1]);
		ContentResolver.setSyncAutomatically(mAccount, ContactsContract.AUTHORITY, true);
		if (System.getProperty("synced") != null)
		{
			// the first sync finds the address book: its account, whose contacts the sync uploads, is the one passed
			SyncStart.sync(mContext, mAccount);
			mAccount = AccountManager.get(mContext).getAccountsByType("org.dmfs.carddav.addressbook")[0];
		}
		System.out.println("account: " + mAccount);
		return server;
	}


	private Intent intent(String[] args)
	{
		Intent intent = new Intent(args[1]).setPackage(mContext.getPackageName());
		try
		{
			intent = new Intent(mContext, Class.forName(args[1]));
		}
		catch (ClassNotFoundException e)
		{
			// an action
		}
		for (int i = 2; i < args.length; ++i)
		{
			String[] pair = args[i].split("=", 2);
			if ("data".equals(pair[0]))
			{
				intent.setData(Uri.parse(pair[1]));
			}
			else
			{
				intent.putExtra(pair[0], pair[1]);
			}
		}
		if (mAccount != null)
		{
			intent.putExtra("account", mAccount);
		}
		return intent;
	}


	private void activity(Intent intent)
	{
		List<ResolveInfo> found = mContext.getPackageManager().queryIntentActivities(intent, 0);
		if (intent.getComponent() == null && !found.isEmpty())
		{
			intent.setClassName(mContext, found.get(0).activityInfo.name);
		}
		try
		{
			Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup().visible();
			Activity activity = controller.get();
			System.out.println("started " + activity.getClass().getName() + ": " + activity.getTitle());
			List<String> texts = new ArrayList<String>();
			collectTexts(activity.getWindow().getDecorView(), texts);
			System.out.println("shows " + texts);
			printEffects();
			controller.pause().stop().destroy();
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalArgumentException("no activity for " + intent, e);
		}
	}


	private void service(Intent intent) throws Exception
	{
		ResolveInfo info = mContext.getPackageManager().resolveService(intent, 0);
		Class<?> serviceClass = Class.forName(info == null ? intent.getComponent().getClassName() : info.serviceInfo.name);
		IBinder binder = Robolectric.buildService(serviceClass.asSubclass(android.app.Service.class), intent).create().get().onBind(intent);
		System.out.println("bound " + serviceClass.getName() + ": " + binder);
		shadowOf(mContext).setComponentNameAndServiceForBindService(new ComponentName(mContext, serviceClass), binder);
	}


	/**
	 * Hosts the fragment for the account in a plain FragmentActivity and prints what it shows once that holds for a second. The address books are
	 * found first, from doSync (the sync that a fragment asks for runs onPerformSync, which refuses), and the settings services of the sync
	 * adapters' authorities are bound for it.
	 */
	private void fragment(String className) throws Exception
	{
		Bundle discover = new Bundle();
		discover.putBoolean("org.dmfs.SYNC_COLLECTIONS", true);
		System.out.println("discovery: " + SyncStart.doSync(mContext, mAccount, mContext.getString(CardDavPreferences.addressbooksAuthority), discover));
		for (SyncAdapterType type : ContentResolver.getSyncAdapterTypes())
		{
			// the system's sync settings of the account: syncable (Android's initialize sync, which the app's adapter answers so) and on
			ContentResolver.setIsSyncable(mAccount, type.authority, 1);
			ContentResolver.setSyncAutomatically(mAccount, type.authority, true);
			Intent settings = AuthorityService.getServiceIntent(mContext, "org.dmfs.action.SETTINGS_MANAGER", Uri.parse("content://" + type.authority));
			if (settings != null)
			{
				service(settings);
			}
		}
		Fragment fragment = Class.forName(className).asSubclass(Fragment.class).newInstance();
		Bundle arguments = new Bundle();
		arguments.putParcelable("account", mAccount);
		fragment.setArguments(arguments);
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup().visible();
		controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		List<String> texts = new ArrayList<String>();
		for (int i = 0, same = 0; i < 3000 && same < 100; ++i)
		{
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
			List<String> shown = new ArrayList<String>();
			collectTexts(controller.get().getWindow().getDecorView(), shown);
			same = shown.equals(texts) ? same + 1 : 0;
			texts = shown;
		}
		System.out.println("shows " + texts);
		printEffects();
		controller.pause().stop().destroy();
	}


	private void query(Uri uri)
	{
		Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
		System.out.println(cursor == null ? "no provider for " + uri : cursor.getCount() + " rows");
		while (cursor != null && cursor.moveToNext())
		{
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < cursor.getColumnCount(); ++i)
			{
				row.append(cursor.getColumnName(i)).append('=').append(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? "<blob>" : cursor.getString(i))
					.append(' ');
			}
			System.out.println(row);
		}
	}


	private void printEffects()
	{
		for (Intent started = shadowOf(mContext).getNextStartedActivity(); started != null; started = shadowOf(mContext).getNextStartedActivity())
		{
			System.out.println("started activity: " + started);
		}
		for (Intent started = shadowOf(mContext).getNextStartedService(); started != null; started = shadowOf(mContext).getNextStartedService())
		{
			System.out.println("started service: " + started);
		}
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) mContext.getSystemService(Application.ALARM_SERVICE))
			.getScheduledAlarms())
		{
			System.out.println("alarm: every " + alarm.interval + " ms");
		}
		if (mAccount != null)
		{
			ShadowContentResolver.Status status = ShadowContentResolver.getStatus(mAccount, ContactsContract.AUTHORITY, true);
			System.out.println("sync requests for " + mAccount.name + ": " + status.syncRequests + ", periodic syncs: "
				+ ContentResolver.getPeriodicSyncs(mAccount, ContactsContract.AUTHORITY).size());
			for (String key : new String[] { "RO", "SRO", "CONFLICTPOLICY", "SYNCINTERVAL" })
			{
				System.out.println("user data " + key + "=" + AccountManager.get(mContext).getUserData(mAccount, key));
			}
		}
	}


	private static void collectTexts(View view, List<String> texts)
	{
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
		{
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof Checkable && view.getVisibility() == View.VISIBLE)
		{
			texts.add(((Checkable) view).isChecked() ? "[x]" : "[ ]");
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
			{
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
