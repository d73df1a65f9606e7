package org.dmfs.android.authenticator;

/**
 * Thrown when the authenticator that provides the credentials of an account can not be bound.
 */
public class AuthenticatorBindException extends Exception
{
	private static final long serialVersionUID = 1L;
}
