/*
 * Holds a user name and password as given. The constructor checks neither, so both may be null.
 */
package org.dmfs.android.authenticator.credentials;

/**
 * User name and password of an account.
 */
public class Credentials
{
	private final String userName;
	private final String password;


	public Credentials(String userName, String password)
	{
		this.userName = userName;
		this.password = password;
	}


	public final String getUserName()
	{
		return userName;
	}


	public final String getPassword()
	{
		return password;
	}
}
