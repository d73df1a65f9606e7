/*
 * Collects a server URL, user name and password, checks them against the server on a worker thread
 * through the Authenticator's confirmCredentials, and on success adds the account with an
 * encrypted password. onCreate prefills the fields from the intent and onClick validates them and
 * starts the check. finishSetup runs back on the UI thread and either shows the error or registers
 * the account and hands its name and type to the caller.
 */
package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.carddav.Constants;
import org.dmfs.carddav.lib.R;


/**
 * Creates an account (actions <code>org.dmfs.authenticator.action.SETUP_ACCOUNT</code> with the provider's URI and
 * <code>org.dmfs.authenticator.action.CREATE_ACCOUNT</code>) from the server URL, user name and password, once the server answers
 * as a CardDAV server to these credentials.
 */
public class AccountSetupActivity extends AccountAuthenticatorActivity implements View.OnClickListener
{
	private EditText mUrl;

	private EditText mUser;

	private EditText mPassword;

	private TextView mMessage;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_setup);
		mUrl = (EditText) findViewById(R.id.url);
		mUser = (EditText) findViewById(R.id.user);
		mPassword = (EditText) findViewById(R.id.password);
		mMessage = (TextView) findViewById(R.id.message);
		findViewById(R.id.ok).setOnClickListener(this);

		Uri provider = getIntent().getData();
		// Only URIs whose scheme starts with "http", such as https, become the server URL; other
		// provider URIs leave the field empty.
		if (provider != null && provider.getScheme() != null && provider.getScheme().startsWith("http"))
		{
			mUrl.setText(provider.toString());
		}
		if (getIntent().hasExtra("username"))
		{
			mUser.setText(getIntent().getStringExtra("username"));
		}
		// user name and password entered on the autodiscovery screens
		UserCredentialsSecret secret = (UserCredentialsSecret) getIntent().getSerializableExtra("auth_secret");
		// Runs after the username extra, so credentials from auth_secret override it.
		if (secret != null)
		{
			mUser.setText(secret.username);
			mPassword.setText(secret.password);
		}
	}


	@Override
	public void onClick(View v)
	{
		final String url = mUrl.getText().toString().trim();
		final String user = mUser.getText().toString().trim();
		// The password is not trimmed, so leading or trailing spaces stay part of it; the URL and
		// user name are trimmed.
		final String password = mPassword.getText().toString();
		if (TextUtils.isEmpty(url))
		{
			mUrl.setError(getString(R.string.url_empty));
			return;
		}
		if (TextUtils.isEmpty(user))
		{
			mUser.setError(getString(R.string.user_empty));
			return;
		}

		// Disabling the button stops a second check from starting while one runs; finishSetup
		// enables it again in every outcome.
		v.setEnabled(false);
		mMessage.setText(R.string.checking_server);
		new Thread()
		{
			@Override
			public void run()
			{
				Bundle options = new Bundle();
				options.putString(Constants.ACCOUNT_URL, url);
				options.putString(Constants.ACCOUNT_USERNAME, user);
				options.putString(AccountManager.KEY_PASSWORD, password);
				int error;
				try
				{
					// 0 means success, otherwise a string resource id names the error; Android
					// resource ids are never 0. For example, a false KEY_BOOLEAN_RESULT becomes
					// wrong_credentials.
					error = new Authenticator(AccountSetupActivity.this).confirmCredentials(null, null, options).getBoolean(
						AccountManager.KEY_BOOLEAN_RESULT) ? 0 : R.string.wrong_credentials;
				}
				catch (NetworkErrorException e)
				{
					error = R.string.no_carddav_server;
				}
				final int message = error;
				// Views may only be changed on the UI thread, so the outcome is handed back there.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						finishSetup(message, url, user, password);
					}
				});
			}
		}.start();
	}


	private void finishSetup(int error, String url, String user, String password)
	{
		findViewById(R.id.ok).setEnabled(true);
		if (error != 0)
		{
			mMessage.setText(error);
			return;
		}

		Account account = new Account(user, Authenticator.getAccountType(this));
		Bundle userData = new Bundle();
		userData.putString(Constants.ACCOUNT_URL, url);
		userData.putString(Constants.ACCOUNT_USERNAME, user);
		userData.putString("authtoken_type", "password:");
		// addAccountExplicitly returns false when the account can't be added, for instance when
		// one with this name and type exists, and then nothing is stored.
		if (!AccountManager.get(this).addAccountExplicitly(account, PasswordHelper.encryptPassword(this, null, password), userData))
		{
			mMessage.setText(R.string.account_exists);
			return;
		}

		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		// The same name and type go to the AccountManager caller and into the activity result.
		setAccountAuthenticatorResult(result);
		setResult(RESULT_OK, new Intent().putExtras(result));
		NextStepsActivity.start(this, getString(R.string.account_ready), getString(R.string.account_ready_message), account);
		finish();
	}
}
