/*
 * Drives the app's account authenticator, setup screens and certificate screen the way Android
 * reaches them. The authenticator service is found by intent and metadata and called through
 * IAccountAuthenticator, and activities are started from the intents it or a notification hands
 * out. Authenticator answers arrive through a response stub that stores them in the answer field,
 * so each call is followed by reading answer and, where a second answer follows, clearing it.
 * Setup tests start a DAV server and a plain HTTP server, then wait for the background server
 * check by idling the main looper. Stored passwords are compared after
 * PasswordHelper.decryptPassword.
 */
package org.dmfs.carddav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.carddav.lib.AccountChooserActivity2;
import org.dmfs.carddav.lib.R;
import org.dmfs.carddav.lib.ResIdsView;
import org.dmfs.dav.RadicaleServer;
import org.dmfs.util.CertificateParser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;


/**
 * Adding an account, the auth token, the password query and certificate acceptance, reached as Android reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest
{
	/**
	 * Base64 text of an X.509 certificate, parsed with CertificateFactory in the certificate test.
	 */
	private static final String CERT = "MIIBfjCCASOgAwIBAgIUMfq2dPxoRoROOC/denXZ3VrQ+xAwCgYIKoZIzj0EAwIwFDESMBAGA1UEAwwJMTI3LjAuMC4xMB4XDTI2MTIxNjA4MzUyMFoXDTM2MTIxMzA4MzUyMFowFDESMBAGA1UEAwwJMTI3LjAuMC4xMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEiaCOVp+KDr8m54SvAdscU7vTeBA8C6nuqEIyQsRah6IWuAhMtiLA1vodRG6J1xL+9ENFa9x5rzZdmXed14XTUqNTMFEwHQYDVR0OBBYEFO6zny54nCbZ4kSTM7NVeFWXKr+CMB8GA1UdIwQYMBaAFO6zny54nCbZ4kSTM7NVeFWXKr+CMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSQAwRgIhALqw/CHWwWIOQwx7c9fnlhirVuuQVEpxnQNpSxR2rVa8AiEA8RNStYpJXGItnoWCoWXJU4YOpnVpl+Odn3/1fAId5zo=";

	/**
	 * Shared by all tests; accounts added through am are the ones the app code under test sees.
	 */
	private final Application context = RuntimeEnvironment.getApplication();

	private final AccountManager am = AccountManager.get(context);

	/**
	 * Read from the app's resources in setUp, so tests use the type the app declares.
	 */
	private String accountType;

	/** What the authenticator answered through its response. */
	private Bundle answer;


	@Before
	public void setUp()
	{
		// the account manager service holds this permission when it calls an authenticator
		shadowOf(context).grantPermissions("android.permission.ACCOUNT_MANAGER");
		accountType = context.getString(R.string.account_type);
	}


	/** Binds the app's authenticator service the way the account manager service finds it. */
	private IAccountAuthenticator bindAuthenticator() throws Exception
	{
		// The action the account manager uses to find authenticators, limited to this package.
		Intent intent = new Intent("android.accounts.AccountAuthenticator").setPackage(context.getPackageName());
		ResolveInfo info = null;
		// the one whose authenticator XML is of the app's account type
		for (ResolveInfo found : context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA))
		{
			// Several services may answer this action; the one whose AccountAuthenticator metadata
			// points at R.xml.authenticator is taken, the last one if more than one matches.
			if (found.serviceInfo.metaData.getInt("android.accounts.AccountAuthenticator") == R.xml.authenticator)
			{
				info = found;
			}
		}
		// The resolved class is created through Robolectric and its onBind binder is wrapped as
		// the AIDL interface, so calls pass through the same binder methods the system uses.
		Service service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent).create().get();
		return IAccountAuthenticator.Stub.asInterface(service.onBind(intent));
	}


	private IAccountAuthenticatorResponse response()
	{
		// Each call returns a new stub, but all of them write the shared answer field, so the
		// latest callback wins.
		return new IAccountAuthenticatorResponse.Stub()
		{
			@Override
			public void onResult(Bundle value)
			{
				// The bundle is kept as is; onRequestContinued leaves answer untouched.
				answer = value;
			}


			@Override
			public void onRequestContinued()
			{
			}


			@Override
			public void onError(int errorCode, String errorMessage)
			{
				// An error becomes a bundle holding only KEY_ERROR_CODE, so reading
				// KEY_ACCOUNT_NAME from it gives null.
				answer = new Bundle();
				answer.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
			}
		};
	}


	/** Starts the activity that resolves for an implicit intent, as Android would. */
	private <T extends Activity> T start(Intent intent) throws Exception
	{
		// Takes the activity the package manager picks for the intent and passes the intent on
		// unchanged, so the activity sees its action, data and extras.
		ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
		// setup() runs create, start and resume, so views exist on return; the unchecked cast
		// follows the caller's variable type.
		return (T) Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
	}


	/** Opens the provider list from "add account" and chooses the provider; returns the setup screen it starts. */
	private AccountSetupActivity addAccountToSetupScreen() throws Exception
	{
		// No features or options are passed; the authenticator answers with an intent under
		// KEY_INTENT rather than an account.
		bindAuthenticator().addAccount(response(), accountType, null, null, new Bundle());
		Intent addAccount = answer.getParcelable(AccountManager.KEY_INTENT);
		// Cleared so that a later read of answer sees the setup's own result, not this intent.
		answer = null;
		AccountChooserActivity2 chooser = start(addAccount);

		ListView list = (ListView) chooser.findViewById(android.R.id.list);
		// Exactly one provider is listed, labelled "CardDAV server"; clicking position 0 selects
		// it.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("CardDAV server",
			((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());
		shadowOf(list).performItemClick(0);

		// The chooser starts the setup screen for a result; its action and password:generic data
		// are checked before the intent is resolved.
		Intent setup = shadowOf(chooser).getNextStartedActivityForResult().intent;
		assertEquals("org.dmfs.authenticator.action.SETUP_ACCOUNT", setup.getAction());
		assertEquals(Uri.parse("password:generic"), setup.getData());
		return start(setup);
	}


	/** Enters the account details on the setup screen and waits for the server check. */
	private void enter(AccountSetupActivity setup, String url, String user, String password) throws InterruptedException
	{
		((EditText) setup.findViewById(R.id.url)).setText(url);
		((EditText) setup.findViewById(R.id.user)).setText(user);
		((EditText) setup.findViewById(R.id.password)).setText(password);
		// The click starts a server check that shows R.string.checking_server while it runs.
		setup.findViewById(R.id.ok).performClick();
		TextView message = (TextView) setup.findViewById(R.id.message);
		// Waits while the screen is not finishing and still shows the checking text, for up to 600
		// rounds of 50 ms, about 30 seconds, idling the main looper so posted results arrive; it
		// returns once the screen finishes or shows another message.
		for (int i = 0; i < 600 && !setup.isFinishing() && message.getText().toString().equals(context.getString(R.string.checking_server)); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}


	@Test
	public void enteringTheCredentialsOfARadicaleAccountCreatesTheAccount() throws Exception
	{
		// A DAV server with one user, stopped in finally even when an assertion fails.
		RadicaleServer radicale = RadicaleServer.start("alice", "secret");
		try
		{
			radicale.createAddressbook("contacts", "Contacts");
			AccountSetupActivity setup = addAccountToSetupScreen();
			enter(setup, radicale.getUserUrl(), "alice", "secret");

			assertTrue(setup.isFinishing());
			Account[] accounts = am.getAccountsByType(accountType);
			assertEquals(1, accounts.length);
			// The account keeps the server URL and the user name in its user data under URL and
			// USER.
			assertEquals(radicale.getUserUrl(), am.getUserData(accounts[0], "URL"));
			assertEquals("alice", am.getUserData(accounts[0], "USER"));
			assertEquals("secret", PasswordHelper.decryptPassword(context, null, am.getPassword(accounts[0])));
			// the account manager learns of the new account through the authenticator response
			assertEquals("alice", answer.getString(AccountManager.KEY_ACCOUNT_NAME));
			// then the next steps for the new account
			Intent next = shadowOf(setup).getNextStartedActivity();
			assertEquals(NextStepsActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(accounts[0], next.getParcelableExtra("org.dmfs.android.nextsteps.ACCOUNT"));
		}
		finally
		{
			radicale.stop();
		}
	}


	@Test
	public void aWrongPasswordOrAServerThatIsNoCardDavServerCreatesNothingAndSaysWhy() throws Exception
	{
		RadicaleServer radicale = RadicaleServer.start("alice", "secret");
		// Port 0 lets the system pick a free port; getAddress().getPort() reads it back for the
		// URL.
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				// Every path answers 200 with a small HTML page, a reachable server that is not a
				// CardDAV server.
				byte[] page = "<html>hello</html>".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			}
		});
		web.start();
		try
		{
			AccountSetupActivity setup = addAccountToSetupScreen();
			TextView message = (TextView) setup.findViewById(R.id.message);

			// The same screen is used for both attempts; enter sets all three fields each time, so
			// the wrong password is not carried over.
			enter(setup, radicale.getUserUrl(), "alice", "wrong");
			assertEquals(context.getString(R.string.wrong_credentials), message.getText().toString());

			enter(setup, "http://127.0.0.1:" + web.getAddress().getPort() + "/", "alice", "secret");
			assertEquals(context.getString(R.string.no_carddav_server), message.getText().toString());

			// Neither failure finishes the screen or adds an account.
			assertFalse(setup.isFinishing());
			assertEquals(0, am.getAccountsByType(accountType).length);
		}
		finally
		{
			web.stop(0);
			radicale.stop();
		}
	}


	@Test
	public void emptyUserNameIsRefusedOnTheScreen() throws Exception
	{
		// The user field is left empty while URL and password are set, so only the user check is
		// in question.
		AccountSetupActivity setup = addAccountToSetupScreen();
		((EditText) setup.findViewById(R.id.url)).setText("http://127.0.0.1:1/");
		((EditText) setup.findViewById(R.id.password)).setText("secret");
		setup.findViewById(R.id.ok).performClick();

		// The refusal appears as an error on the user field, and no account is created.
		assertNotNull(((EditText) setup.findViewById(R.id.user)).getError());
		assertFalse(setup.isFinishing());
		assertEquals(0, am.getAccountsByType(accountType).length);
	}


	@Test
	public void getAuthTokenReturnsThePassword() throws Exception
	{
		Account account = new Account("alice", accountType);
		// The password is stored unencrypted here, so the call below must both return it and
		// rewrite it encrypted.
		am.addAccountExplicitly(account, "secret", null);

		// The answer carries the account name, and the token is the password in encrypted form, as
		// the decrypt below shows.
		bindAuthenticator().getAuthToken(response(), account, "org.dmfs.dav.CardDav", new Bundle());

		assertEquals("alice", answer.getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals("secret", PasswordHelper.decryptPassword(context, null, answer.getString(AccountManager.KEY_AUTHTOKEN)));
		// stored encrypted from now on
		assertTrue(PasswordHelper.isEncrypted(am.getPassword(account)));
	}


	@Test
	public void passwordQueryFromTheSyncUpdatesThePassword() throws Exception
	{
		Account account = new Account("alice", accountType);
		// The stored password starts out encrypted.
		am.addAccountExplicitly(account, PasswordHelper.encryptPassword(context, null, "old"), null);

		// the intent of the sync's password notification
		Intent intent = new Intent("org.dmfs.carddav.authenticator.QUERY_PASSWORD", Uri.parse("password:"));
		// The action, password: data and package make the intent resolve inside the app, as
		// start() needs.
		intent.setPackage(context.getPackageName());
		intent.putExtra("account", account);
		intent.putExtra("label", R.string.label);
		intent.putExtra("org.dmfs.PasswordQuery.notificationId", 78979);
		PasswordQueryActivity query = start(intent);
		((EditText) query.findViewById(R.id.password)).setText("new");
		query.findViewById(R.id.ok).performClick();

		assertTrue(query.isFinishing());
		assertEquals("new", PasswordHelper.decryptPassword(context, null, am.getPassword(account)));
	}


	@Test
	public void updateCredentialsAsksForThePasswordAndStoresIt() throws Exception
	{
		Account account = new Account("alice", accountType);
		am.addAccountExplicitly(account, PasswordHelper.encryptPassword(context, null, "old"), null);

		// The answer holds an intent for the password screen, which is then built directly by
		// class rather than resolved.
		bindAuthenticator().updateCredentials(response(), account, "org.dmfs.dav.CardDav", new Bundle());
		Intent intent = answer.getParcelable(AccountManager.KEY_INTENT);
		answer = null;
		PasswordQueryActivity query = Robolectric.buildActivity(PasswordQueryActivity.class, intent).setup().get();
		query.findViewById(R.id.ok).performClick();
		// an empty password is refused
		assertFalse(query.isFinishing());
		((EditText) query.findViewById(R.id.password)).setText("new");
		query.findViewById(R.id.ok).performClick();

		// The second click reports the account through the response and stores the new password
		// encrypted.
		assertEquals("alice", answer.getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals("new", PasswordHelper.decryptPassword(context, null, am.getPassword(account)));
	}


	@Test
	public void acceptedCertificateIsStoredWhereTheSyncReadsIt() throws Exception
	{
		Account account = new Account("alice", accountType);
		am.addAccountExplicitly(account, "secret", null);
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
			new ByteArrayInputStream(Base64.decode(CERT, Base64.DEFAULT)));

		// the intent of the sync's certificate notification
		Intent intent = new Intent("org.dmfs.carddav.authenticator.ACCEPT_CERTIFICATE", Uri.parse("https://127.0.0.1:1/"));
		// As from the notification: HTTPS URI as data, account and certificate as extras, package
		// set so the intent resolves.
		intent.setPackage(context.getPackageName());
		intent.putExtra("org.dmfs.ACCOUNT", account);
		intent.putExtra("org.dmfs.CERT", cert);
		AcceptCertificateActivity accept = start(intent);
		// The screen shows the certificate's subject before it is accepted.
		assertTrue(((TextView) accept.findViewById(R.id.certificate)).getText().toString().contains("CN=127.0.0.1"));
		accept.findViewById(R.id.accept).performClick();

		assertTrue(accept.isFinishing());
		// Accepting stores the certificate in the account's CERT user data, and CertificateParser
		// must read back an equal certificate.
		assertEquals(cert, CertificateParser.parse(am.getUserData(account, "CERT")));
	}


	@Test
	public void aboutMenuOfTheProviderListShowsTheAboutText() throws Exception
	{
		// Built with no intent, since the about menu does not need the add-account flow.
		AccountChooserActivity2 chooser = Robolectric.buildActivity(AccountChooserActivity2.class).setup().get();
		Menu menu = new RoboMenu(chooser);
		// onCreateOptionsMenu fills the RoboMenu; selecting the about item must return true and
		// show an AlertDialog.
		chooser.onCreateOptionsMenu(menu);
		assertTrue(chooser.onOptionsItemSelected(menu.findItem(ResIdsView.menuAbout)));

		// The dialog message must contain both the fixed sentence and R.string.aboutText.
		String text = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		assertTrue(text.contains("CardDAV-Sync syncs the contacts"));
		assertTrue(text.contains(context.getString(R.string.aboutText)));
	}
}
