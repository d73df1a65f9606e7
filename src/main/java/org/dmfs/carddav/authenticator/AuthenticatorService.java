package org.dmfs.carddav.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;


/**
 * The service Android binds to reach the account {@link Authenticator} (action <code>android.accounts.AccountAuthenticator</code>).
 */
public class AuthenticatorService extends Service
{
	private Authenticator mAuthenticator;


	@Override
	public void onCreate()
	{
		super.onCreate();
		mAuthenticator = new Authenticator(this);
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return mAuthenticator.getIBinder();
	}
}
