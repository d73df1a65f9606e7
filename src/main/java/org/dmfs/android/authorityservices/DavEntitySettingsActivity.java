/*
 * Hosts the settings fragment for the entity uri given as intent data and links it to the settings
 * service. onCreate looks up and starts the service, and onStart binds it.
 * SettingsServiceConnection then stores its SettingsBinder and starts loading with this activity
 * as listener. A finished load rebinds the fragment, and a failed one closes with RESULT_CANCELED.
 * onStop saves pending edits and unbinds; onDestroy stops the service and releases the binder.
 */
package org.dmfs.android.authorityservices;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import org.dmfs.android.authorityservices.utils.ActionBarActivity;
import org.dmfs.android.retentionmagic.annotations.Retained;

public class DavEntitySettingsActivity extends ActionBarActivity implements
		OnContentLoadedListener
{

	/**
	 * Builds an edit intent whose category carries the account type; calendar uris get a dedicated
	 * MIME type, and the title goes along as a hint while the color hint is put as null.
	 * FLAG_ACTIVITY_NEW_TASK lets the context be something other than an activity.
	 */
	public static void startEditor(Context context, Account account, Uri uri,
			String title)
	{
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.addCategory("org.dmfs.intent.category." + account.type);

		if ("com.android.calendar".equals(uri.getAuthority()))
		{
			intent.setDataAndType(uri, "vnd.android.cursor.item/vnd.org.dmfs.calendar");
		}
		else
		{
			intent.setData(uri);
		}

		intent.putExtra("org.dmfs.COLOR_HINT", (Integer) null);
		intent.putExtra("org.dmfs.TITLE_HINT", title);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private final static String TAG = "debug SyncEntityActivity";
	private EntityFragmentBase settingsFragment;
	/**
	 * Set and cleared by SettingsServiceConnection; null until the service is connected.
	 */
	SettingsBinder settingsBinder;

	/**
	 * Tells onDestroy whether to stop the service.
	 */
	private boolean resultSet = false;

	@Retained("org.dmfs.TITLE_HINT")
	private String mInitialTitle;
	@Retained("org.dmfs.COLOR_HINT")
	private Integer mInitialColor;

	boolean serviceBound;
	private ServiceConnection serviceConnection = new SettingsServiceConnection(
			this);
	private Intent serviceIntent;
	private boolean serviceBindRequested;

	@Override
	public final void onAttachFragment(Fragment fragment)
	{
		super.onAttachFragment(fragment);

		// Covers a fragment that attaches after the binder arrived, such as one restored by the
		// fragment manager.
		if (fragment instanceof EntityFragmentBase)
		{
			this.settingsFragment = (EntityFragmentBase) fragment;

			if (settingsBinder != null)
			{
				settingsFragment.bindSettings(settingsBinder);
			}
		}
	}

	@Override
	public final void onContentLoaded()
	{
		if (settingsFragment != null)
		{
			settingsFragment.bindSettings(settingsBinder);
		}
	}

	@Override
	public final void onContentFailed()
	{
		// A failed load closes the screen with RESULT_CANCELED, and resultSet makes onDestroy stop
		// the service.
		resultSet = true;
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		setResult(RESULT_OK);
		resultSet = true;
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();

		// Without a uri there is nothing to edit, so the activity closes at once.
		if (uri == null)
		{
			resultSet = false;
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		serviceIntent = AuthorityService.getServiceIntent(DavEntitySettingsActivity.this,
				"org.dmfs.action.SETTINGS_MANAGER", uri);

		if (serviceIntent == null)
		{
			// can't find the correct service

			resultSet = false;
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		// The service gets the entity uri as data and is started as well as bound; resultSet makes
		// onDestroy stop it again.
		serviceIntent.setData(uri);
		startService(serviceIntent);
		resultSet = true;

		// After a restore, the fragment manager brings back the fragment and onAttachFragment
		// picks it up.
		if (savedInstanceState == null)
		{
			settingsFragment = DavEntityFragment.newInstance(mInitialTitle,
					mInitialColor);
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, settingsFragment,
							settingsFragment.getClass().getSimpleName()).commit();
		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (resultSet && serviceIntent != null)
		{
			stopService(serviceIntent);
		}
		if (settingsBinder != null)
		{
			settingsBinder.release();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			setResult(RESULT_OK);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// With flags 0 the binding does not create the service; it connects to the one started in
		// onCreate.
		bindService(serviceIntent, serviceConnection, 0);
		serviceBindRequested = true;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Pending edits are saved before unbinding, while the binder is still reachable; failures
		// are only printed.
		if (settingsBinder != null)
		{
			try
			{
				settingsBinder.save();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Unbinding only after a bind request avoids unbinding a connection that was never bound.
		if (serviceBindRequested)
		{
			serviceBindRequested = false;
			unbindService(serviceConnection);
		}
	}

}
