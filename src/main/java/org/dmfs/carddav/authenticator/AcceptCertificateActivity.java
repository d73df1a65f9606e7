/*
 * Lets the user trust a server certificate for an account. onCreate shows its subject, issuer and
 * expiry next to the server URL. Accept stores the certificate in PEM form, cancels notification
 * 78979 and reports RESULT_OK. Both buttons finish the activity.
 */
package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.dmfs.carddav.Constants;
import org.dmfs.carddav.lib.R;


/**
 * Shows the certificate the server of an account presented (action <code>org.dmfs.carddav.authenticator.ACCEPT_CERTIFICATE</code>,
 * extras <code>org.dmfs.ACCOUNT</code> and <code>org.dmfs.CERT</code>, data the server URL) and, when accepted, stores it in the
 * account's <code>CERT</code> user data (PEM, as {@link org.dmfs.util.CertificateParser} reads it), which the sync trusts.
 */
public class AcceptCertificateActivity extends Activity implements View.OnClickListener
{
	private Account mAccount;

	private X509Certificate mCertificate;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accept_certificate);
		mAccount = getIntent().getParcelableExtra("org.dmfs.ACCOUNT");
		mCertificate = (X509Certificate) getIntent().getSerializableExtra("org.dmfs.CERT");
		((TextView) findViewById(R.id.certificate)).setText(getString(R.string.certificate_details, getIntent().getDataString(), mCertificate
			.getSubjectX500Principal().getName(), mCertificate.getIssuerX500Principal().getName(), mCertificate.getNotAfter()));
		findViewById(R.id.accept).setOnClickListener(this);
		findViewById(R.id.reject).setOnClickListener(this);
	}


	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.accept)
		{
			try
			{
				// Base64.DEFAULT breaks lines at 76 characters and ends with a newline, so the end
				// marker starts on its own line as PEM expects.
				AccountManager.get(this).setUserData(mAccount, Constants.ACCOUNT_TRUSTED_CERT,
					"-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(mCertificate.getEncoded(), Base64.DEFAULT) + "-----END CERTIFICATE-----\n");
			}
			catch (CertificateEncodingException e)
			{
				((TextView) findViewById(R.id.certificate)).setText(e.getMessage());
				// If encoding fails, the error replaces the details and the activity stays open,
				// with nothing stored, the notification kept and no result set.
				return;
			}
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(78979);
			setResult(RESULT_OK);
		}
		// Reject reaches here without setResult, so the caller gets RESULT_CANCELED.
		finish();
	}
}
