package org.dmfs.android.authenticator;

/**
 * The way a client authenticates with an auth scheme's parameters.
 */
public interface Authentication
{
}
