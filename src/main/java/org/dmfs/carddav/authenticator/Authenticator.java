package org.dmfs.carddav.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.security.cert.X509Certificate;

import org.dmfs.carddav.Config;
import org.dmfs.carddav.Constants;
import org.dmfs.carddav.lib.R;
import org.dmfs.dav.CardDav;
import org.dmfs.dav.exception.DavException;
import org.dmfs.logging.Logger;
import org.dmfs.util.CertificateParser;

/**
 * Account authenticator for CardDAV accounts.
 * 
 */
public class Authenticator extends AbstractAccountAuthenticator
{
	private static final String TAG = "org.dmfs.carddav.authenticator.Authenticator";

	/**
	 * Action of the add-account intent.
	 */
	public final static String ACTION_ADD_ACCOUNT = "org.dmfs.authenticator.ADD_ACCOUNT";

	private Context mContext;


	public Authenticator(Context context)
	{
		super(context);
		mContext = context;
		// Config is set up here, so its flags match the hosting package before any authenticator
		// call runs.
		Config.setConfig(mContext);
	}


	/**
	 * Returns the current account type.
	 * 
	 * @param context
	 *            The application context.
	 * @return The account type.
	 */
	public static String getAccountType(Context context)
	{
		Logger.v(TAG, context.getString(R.string.account_type));
		return context.getString(R.string.account_type);
	}


	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String tokenType, String[] requiredFeatures, Bundle options)
		throws NetworkErrorException
	{
		/* get add account activity intent */
		Intent intent = new Intent(ACTION_ADD_ACCOUNT);
		// Limiting the intent to this app's package means only this app's activity can handle the
		// add-account action.
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("authtokentype", tokenType);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

		// The username is optional; without it the activity gets no "username" extra.
		if (options != null && options.containsKey("username"))
		{
			intent.putExtra("username", options.getString("username"));
		}

		/* the result contains the intent */
		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);

		return result;
	}


	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException
	{
		// The server is contacted only when password, username and URL are all in the options.
		// Otherwise the user is asked through PasswordQueryActivity.
		if (options != null && options.containsKey(AccountManager.KEY_PASSWORD) && options.containsKey(Constants.ACCOUNT_USERNAME)
			&& options.containsKey(Constants.ACCOUNT_URL))
		{
			// all details are given, so check the credentials against the server
			CardDav carddav = new CardDav(options.getString(Constants.ACCOUNT_URL));
			// The given password may be encrypted or clear text; decryptPassword returns clear
			// text unchanged. The null key fragment must match the one used when encrypting, which
			// getAuthToken also passes as null.
			carddav.setCredentials(options.getString(Constants.ACCOUNT_USERNAME), PasswordHelper.decryptPassword(mContext, null, options.getString(AccountManager.KEY_PASSWORD)));
			X509Certificate cert = CertificateParser.parse(options.getString(Constants.ACCOUNT_TRUSTED_CERT));
			if (cert != null)
			{
				carddav.trustCertificate(cert);
			}
			boolean result = false;
			try
			{
				// Outcomes: a passing check gives true, an DavException gives false, and
				// a failing check or any other exception ends in NetworkErrorException. The
				// exception thrown below is caught by the generic handler and thrown again.
				if (carddav.checkUrl())
				{
					result = true;
				}
				else
				{
					throw new NetworkErrorException();
				}
			}
			catch (DavException e)
			{
				// wrong credentials
			}
			catch (Exception e)
			{
				throw new NetworkErrorException();
			}

			Bundle bundle = new Bundle();
			bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, result);
			return bundle;
		}
		else
		{
			/*
			 * PasswordQueryActivity can be used for both, password querying and password updating. So start up
			 * PasswordQueryActivity to query the password
			 */

			Intent intent = new Intent(mContext, PasswordQueryActivity.class);
			intent.putExtra("account", account);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

			// set confirm flag
			intent.putExtra("confirm", true);

			Bundle result = new Bundle();
			result.putParcelable(AccountManager.KEY_INTENT, intent);
			return result;
		}
	}


	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException
	{
		// If the caller requested an authToken type we don't support, then
		// return an error

		if (!authTokenType.equals("org.dmfs.dav.CardDav"))
		{
			// Only "org.dmfs.dav.CardDav" is accepted, the same type getAuthTokenLabel knows. Any
			// other type gets an error bundle rather than an exception, and a null authTokenType
			// fails in the equals call above.
			final Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
			return result;
		}

		// Check whether we have a password for the account
		final AccountManager am = AccountManager.get(mContext);

		String password = am.getPassword(account);

		if (password != null)
		{
			// We got this password
			if (!PasswordHelper.isEncrypted(password))
			{
				Logger.v(TAG, "encrypting password");
				// encryptPassword returns its input on failure, so the stored password is replaced
				// only when the result really is encrypted. Otherwise the clear text is handed out
				// as the token.
				String encryptedPassword = PasswordHelper.encryptPassword(mContext, null, password);
				if (PasswordHelper.isEncrypted(encryptedPassword))
				{
					am.setPassword(account, encryptedPassword);
					password = encryptedPassword;
				}
			}

			final Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, getAccountType(mContext));
			// The auth token is the stored password itself, encrypted when encryption worked, not
			// a token issued by the server.
			result.putString(AccountManager.KEY_AUTHTOKEN, password);

			return result;
		}

		// We have no password for this account.
		// To query it, start up PasswordQueryActivity and pass on the details

		final Intent intent = new Intent(mContext, PasswordQueryActivity.class);

		intent.putExtra("account", account);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

		// set return flag
		intent.putExtra("return", true);

		final Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}


	@Override
	public String getAuthTokenLabel(String authTokenType)
	{
		if (authTokenType.equals("org.dmfs.dav.CardDav"))
		{
			// Unknown types get a null label and are only logged.
			return mContext.getString(R.string.label);
		}
		else
		{
			Logger.i(TAG, "unknown authTokenType: " + authTokenType);
			return null;
		}

	}


	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException
	{
		final Bundle result = new Bundle();
		// No features are supported, so every feature query answers false.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}


	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException
	{
		/*
		 * PasswordQueryActivity can be used for both, password querying and password updating. So start up
		 * PasswordQueryActivity to query the password
		 */
		final Intent intent = new Intent(mContext, PasswordQueryActivity.class);

		intent.putExtra("account", account);
		intent.putExtra("authtokentype", authTokenType);
		// Icon and label are passed as resource ids, not resolved strings.
		intent.putExtra("icon", R.drawable.icon);
		intent.putExtra("label", R.string.label);
		intent.putExtra("org.dmfs.PasswordQuery.notificationId", 78979);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

		final Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}

}
