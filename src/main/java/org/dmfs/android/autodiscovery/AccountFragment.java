/*
 * Reads a password for a given user name and hands both to the discovery. withUsername stores the
 * user name as a fragment argument. On a click of the primary button, the password field's text
 * and that name go into a CredentialsFuture, which is completed at once with the password: scheme.
 * The future then goes to the hosting activity, which must implement DiscoveryRequestListener.
 */
package org.dmfs.android.autodiscovery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.carddav.lib.R;


/**
 * Asks for the password of the user name the {@link LoginFragment} got and starts the discovery with both.
 */
public final class AccountFragment extends Fragment implements View.OnClickListener
{
	private final static String ARG_USERNAME = "username";

	private EditText mPassword;


	/**
	 * Replaces any arguments set before and returns this, so it can be chained after the
	 * constructor.
	 */
	public AccountFragment withUsername(String username)
	{
		Bundle args = new Bundle();
		args.putString(ARG_USERNAME, username);
		setArguments(args);
		return this;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(LayoutIds.layoutAccount, container, false);
		mPassword = (EditText) root.findViewById(R.id.password);
		root.findViewById(ViewIds.primaryButton).setOnClickListener(this);
		return root;
	}


	@Override
	public void onClick(View v)
	{
		String username = getArguments().getString(ARG_USERNAME);
		CredentialsFuture future = new CredentialsFuture(username);
		// The future is completed before the discovery starts, so the discovery's waits for the
		// result return at once.
		future.setResult("password:", new UserCredentialsSecret(getActivity(), username, mPassword.getText().toString(), null), null);
		((DiscoveryRequestListener) getActivity()).startDiscovery(future);
	}
}
