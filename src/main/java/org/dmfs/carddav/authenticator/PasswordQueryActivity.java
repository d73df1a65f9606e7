/*
 * Asks for an account's password and, depending on the intent, either checks it against the stored
 * one or stores it encrypted. It then cancels the notification whose id the intent carries and
 * finishes. The result bundle goes to the AccountManager caller. The activity result is RESULT_OK
 * whenever a non-empty password was entered.
 */
package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.dmfs.carddav.lib.R;


/**
 * Asks for the password of an account. It confirms the password (extra <code>confirm</code>), returns it as the auth token (extra
 * <code>return</code>) or updates it (otherwise, e.g. from the sync's <code>org.dmfs.carddav.authenticator.QUERY_PASSWORD</code>
 * notification). Stored passwords are encrypted by {@link PasswordHelper}.
 */
public class PasswordQueryActivity extends AccountAuthenticatorActivity implements View.OnClickListener
{
	private Account mAccount;

	private EditText mPassword;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_query);
		mAccount = getIntent().getParcelableExtra("account");
		int label = getIntent().getIntExtra("label", 0);
		// A label of 0 keeps the activity's default title.
		if (label != 0)
		{
			setTitle(label);
		}
		((TextView) findViewById(R.id.account_name)).setText(mAccount.name);
		mPassword = (EditText) findViewById(R.id.password);
		findViewById(R.id.ok).setOnClickListener(this);
	}


	@Override
	public void onClick(View v)
	{
		String password = mPassword.getText().toString();
		if (TextUtils.isEmpty(password))
		{
			mPassword.setError(getString(R.string.password_empty));
			return;
		}

		AccountManager am = AccountManager.get(this);
		Bundle result = new Bundle();
		if (getIntent().getBooleanExtra("confirm", false))
		{
			String stored = am.getPassword(mAccount);
			// Confirm mode never changes the stored password, and a missing stored password counts
			// as a mismatch.
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, stored != null && password.equals(PasswordHelper.decryptPassword(this, null, stored)));
		}
		else
		{
			String encrypted = PasswordHelper.encryptPassword(this, null, password);
			am.setPassword(mAccount, encrypted);
			result.putString(AccountManager.KEY_ACCOUNT_NAME, mAccount.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, mAccount.type);
			if (getIntent().getBooleanExtra("return", false))
			{
				// The token is the encrypted form, the same string just stored as the password,
				// not the typed text.
				result.putString(AccountManager.KEY_AUTHTOKEN, encrypted);
			}
		}

		int notificationId = getIntent().getIntExtra("org.dmfs.PasswordQuery.notificationId", 0);
		// 0 means no notification id was passed, so nothing is cancelled.
		if (notificationId != 0)
		{
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId);
		}

		setAccountAuthenticatorResult(result);
		// RESULT_OK is set even when confirmation fails; the outcome is only in
		// KEY_BOOLEAN_RESULT.
		setResult(RESULT_OK);
		finish();
	}
}
