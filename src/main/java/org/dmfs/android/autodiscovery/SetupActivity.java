/*
 * Account setup screen that first shows LoginFragment and binds to DiscoveryService for its
 * lifetime. startDiscovery shows progress dialog 1 and runs SetupDiscoveryTask on the thread pool.
 * onDiscoveryFinished dismisses the dialog and calls returnAccount with a caldavs URI built from
 * the username's domain, or with none. returnAccount starts an account activity in this package
 * for a result, and a RESULT_OK reply finishes this activity.
 */
package org.dmfs.android.autodiscovery;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import java.util.concurrent.ExecutionException;

import org.dmfs.android.asd.handler.DiscoveryCallback;

/**
 * Activity to setup a new account.
 *
 */
public class SetupActivity extends AppCompatActivity implements DiscoveryCallback, DiscoveryRequestListener, SetupListener
{
	/**
	 * Holds the return value of bindService, not whether the connection is currently live.
	 */
	boolean bound = false;
	DiscoveryInterface discoveryService;
	Credentials pendingCredentials;

	private ServiceConnection connection = new SetupServiceConnection(this);


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.layoutSetup);

		// add the initial fragment
		if (savedInstanceState == null)
		{
			// Only on a fresh start; after recreation the fragment manager restores the existing
			// fragment, so adding it again would duplicate it.
			getSupportFragmentManager().beginTransaction().add(ViewIds.container, new LoginFragment()).commit();
		}

		// Bind to our service
		bound = bindService(new Intent(this, DiscoveryService.class), connection, BIND_AUTO_CREATE);
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			// Id 1 is the dialog that startDiscovery shows and onDiscoveryFinished dismisses; any
			// other id yields null.
			case 1:
				// create progress dialog
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage("Please wait");
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				dialog = progressDialog;
		}
		return dialog;
	}


	public SetupActivity()
	{
		super();
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Unbind only when the bind succeeded.
		if (bound)
		{
			unbindService(connection);
		}
	}


	@Override
	public void onDiscoveryFinished(CredentialsFuture future)
	{
		try
		{
			// dismissDialog throws if dialog 1 was never shown, which is why the exception is
			// swallowed.
			dismissDialog(1);
		}
		catch (Exception e)
		{
			// ignore
		}
		try
		{
			Credentials context = future.getResult();
			String domain = discoveryService.extractDomain(context.username);
			// setup the account
			returnAccount(future, TextUtils.isEmpty(domain) ? null : Uri.parse("caldavs://" + domain));
		}
		catch (InterruptedException e)
		{
			// If the credentials cannot be read, setup still continues, just without a server URI.
			returnAccount(future, null);
		}
		catch (ExecutionException e)
		{
			returnAccount(future, null);
		}
	}


	@Override
	public void returnAccount(CredentialsFuture future, Uri uri)
	{
		Intent intent;
		// With a URI the SETUP_ACCOUNT action targets that server; without one, CREATE_ACCOUNT is
		// used with the "password:" scheme.
		if (uri != null)
		{
			intent = new Intent("org.dmfs.authenticator.action.SETUP_ACCOUNT", uri);
		}
		else
		{
			intent = new Intent("org.dmfs.authenticator.action.CREATE_ACCOUNT", Uri.parse("password:"));
		}

		// The secret is attached only when the future is already done.
		if (future != null && future.isDone())
		{
			try
			{
				intent.putExtra("auth_secret", future.getResult().secret);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			catch (ExecutionException e)
			{
				e.printStackTrace();
			}
		}

		// restrict the intent to our own package
		intent.setPackage(getPackageName());

		// start the account setup
		startActivityForResult(intent, 0);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any other result leaves this activity open so the user can try again.
		if (resultCode == RESULT_OK)
		{
			// success, finish this activity
			finish();
		}
	}


	@Override
	public void showAccountFragment(String username)
	{
		// The "auth" back stack entry lets Back return to the login fragment.
		getSupportFragmentManager().beginTransaction().setCustomAnimations(AnimationIds.enter, AnimationIds.exit, AnimationIds.popEnter, AnimationIds.popExit)
				.replace(ViewIds.container, new AccountFragment().withUsername(username)).addToBackStack("auth").commit();
	}


	@Override
	@SuppressLint("NewApi")
	public void startDiscovery(CredentialsFuture future)
	{
		showDialog(1);
		// Uses the shared thread pool rather than AsyncTask's default serial executor.
		new SetupDiscoveryTask(this, future).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
