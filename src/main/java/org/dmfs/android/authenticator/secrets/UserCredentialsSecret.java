package org.dmfs.android.authenticator.secrets;

import android.content.Context;

import java.io.Serializable;


/**
 * User name and password entered on a setup screen, handed on to the account setup as the extra <code>auth_secret</code>.
 */
public final class UserCredentialsSecret implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final String username;

	public final String password;


	public UserCredentialsSecret(Context context, String username, String password, Object params)
	{
		this.username = username;
		this.password = password;
	}
}
