package org.dmfs.android.authenticator.credentials;

import org.dmfs.android.authenticator.client.HttpClientConfigurator;

/**
 * Provides the credentials of an account and configures HTTP clients to use them.
 */
public interface CredentialsProvider2 extends HttpClientConfigurator
{
}
