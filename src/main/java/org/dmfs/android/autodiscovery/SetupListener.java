package org.dmfs.android.autodiscovery;

import android.net.Uri;


/**
 * Receives the choices of the {@link LoginFragment}.
 */
public interface SetupListener
{
	void showAccountFragment(String username);


	void returnAccount(CredentialsFuture future, Uri uri);
}
