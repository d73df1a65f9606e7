/*
 * Login screen that binds to DiscoveryService while attached and updates its buttons as the user
 * types a username. Each edit first asks the service for a known server. Failing that, the
 * extracted domain is resolved in the background, and onResolved later shows or resets the primary
 * button. Clicks pass the trimmed username to a SetupListener, which is the parent fragment if it
 * implements one, else the activity. If the layout has a tertiary button, typing only enables it,
 * and the discovery choice is made on click instead.
 */
package org.dmfs.android.autodiscovery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;

import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.dns.HostResolveTask;
import org.dmfs.android.dns.ResolveListener;

public final class LoginFragment extends Fragment implements TextWatcher, View.OnClickListener, ResolveListener
{
	private EditText usernameField;
	private TextView primaryButton;
	private TextView secondaryButton;
	private TextView tertiaryButton;
	/**
	 * Primary button state as inflated, restored whenever nothing is found.
	 */
	private int defaultVisibility;
	private boolean defaultEnabled;
	private ServiceConnection connection;
	/**
	 * Package-visible and cleared in onDetach; the text-change and resolve callbacks check it
	 * before using discovery.
	 */
	boolean bound;
	/**
	 * Holds the return value of bindService from onAttach.
	 */
	private boolean bindRequested;
	DiscoveryInterface discovery;


	public LoginFragment()
	{
		super();
		this.connection = new LoginServiceConnection(this);
		this.bound = false;
		this.defaultEnabled = false;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(LayoutIds.layoutLoginFragment, container, false);
		usernameField = (EditText) root.findViewById(ViewIds.username);
		primaryButton = (TextView) root.findViewById(ViewIds.primaryButton);
		primaryButton.setOnClickListener(this);
		// Captured right after inflation, before any text change alters the button.
		defaultVisibility = primaryButton.getVisibility();
		defaultEnabled = primaryButton.isEnabled();
		secondaryButton = (TextView) root.findViewById(ViewIds.secondaryButton);
		secondaryButton.setOnClickListener(this);
		tertiaryButton = (TextView) root.findViewById(ViewIds.tertiaryButton);
		// The tertiary button is optional in the layout; its presence switches the fragment to
		// deciding at click time.
		if (tertiaryButton != null)
		{
			tertiaryButton.setOnClickListener(this);
		}
		usernameField.addTextChangedListener(this);
		return root;
	}


	@Override
	public void onDetach()
	{
		// A successful bind from onAttach is released, even if the connection has not reported yet.
		super.onDetach();
		if (bindRequested)
		{
			getActivity().unbindService(connection);
		}
		bound = false;
	}


	@Override
	public void onResolved(String domain, InetAddress listingAddress)
	{
		// Results are ignored in tertiary mode or while unbound, since only the primary button
		// shows lookups.
		if (tertiaryButton != null || !bound)
		{
			return;
		}
		String address = discovery.extractDomain(usernameField.getText().toString().trim());
		// Drops stale results: a lookup started for example.org is ignored once the input yields
		// example.net.
		if (!TextUtils.equals(domain, address))
		{
			return;
		}
		// A non-null address means the domain resolved, so the button shows the found text.
		if (listingAddress != null)
		{
			primaryButton.setVisibility(View.VISIBLE);
			primaryButton.setEnabled(true);
			primaryButton.setText(getString(StringFormatIds.stringFormatFound, domain));
		}
		else
		{
			primaryButton.setVisibility(defaultVisibility);
			primaryButton.setEnabled(defaultEnabled);
		}
	}


	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// BIND_AUTO_CREATE creates the service if it is not already running.
		bindRequested = activity.bindService(new Intent(activity, DiscoveryService.class), connection, Context.BIND_AUTO_CREATE);
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}


	@Override
	public void afterTextChanged(Editable s)
	{
		if (!bound)
		{
			return;
		}
		// findServer gets the untrimmed text while extractDomain gets the trimmed one.
		String entered = s.toString();
		String mail = discovery.findServer(entered);
		String domain = discovery.extractDomain(entered.trim());

		if (tertiaryButton != null)
		{
			// Enabled for any non-empty input, including whitespace only.
			tertiaryButton.setEnabled(entered.length() > 0 ? true : false);
		}
		else
		{
			// A known server takes priority over a DNS lookup.
			if (mail != null)
			{
				primaryButton.setVisibility(View.VISIBLE);
				primaryButton.setEnabled(true);
				primaryButton.setText(getString(StringFormatIds.stringFormatHost, mail));
			}
			else if (domain != null)
			{
				// look up the domain in the background
				new HostResolveTask(this).execute(domain);
			}
			else
			{
				// Neither a server nor a domain was found, so the inflated state is restored.
				primaryButton.setVisibility(defaultVisibility);
				primaryButton.setEnabled(defaultEnabled);
			}
		}
	}


	@Override
	public void onClick(View v)
	{
		// Clicks arriving after the fragment left its activity are ignored.
		if (!isAdded())
		{
			return;
		}
		Fragment fragment = getParentFragment();
		FragmentActivity activity = getActivity();
		SetupListener listener = null;
		// The parent fragment takes precedence over the activity as the listener.
		if (fragment != null && fragment instanceof SetupListener)
		{
			listener = (SetupListener) fragment;
		}
		else if (activity != null && activity instanceof SetupListener)
		{
			listener = (SetupListener) activity;
		}
		if (listener == null)
		{
			// there's nothing which can handle this, ignore clicks
			return;
		}
		String entered = usernameField.getText().toString().trim();
		if (v.getId() == ViewIds.primaryButton)
		{
			listener.showAccountFragment(entered);
		}
		else if (v.getId() == ViewIds.secondaryButton)
		{
			// Skips discovery and returns credentials for the entered name under the "password:"
			// scheme, with no server URI.
			CredentialsFuture future = new CredentialsFuture(entered);
			future.setResult("password:", new UserCredentialsSecret(getActivity(), entered, "", null), null);
			listener.returnAccount(future, null);
		}
		else if (v.getId() == ViewIds.tertiaryButton)
		{
			String mail = discovery.findServer(entered);
			String domain = discovery.extractDomain(entered);
			// Falls back to plain credentials only if both are empty; any server or domain opens
			// the account fragment.
			if (TextUtils.isEmpty(mail) && TextUtils.isEmpty(domain))
			{
				// we couldn't discover anything, return the entered credentials
				CredentialsFuture future = new CredentialsFuture(entered);
				future.setResult("password:", new UserCredentialsSecret(getActivity(), entered, "", null), null);
				listener.returnAccount(future, null);
			}
			else
			{
				listener.showAccountFragment(entered);
			}
		}
	}
}
