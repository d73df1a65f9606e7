/*
 * Before each request, if no auth scheme is set yet for the target, looks up credentials for the
 * target host and port. It then attaches a fresh scheme from the factory with those credentials,
 * so the first request already carries authorization.
 */
package org.dmfs.dav;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Authenticates requests before the server asks for it, with a scheme of the given factory.
 */
final class PreemptiveAuthInterceptor implements HttpRequestInterceptor
{
	private final AuthSchemeFactory schemeFactory;


	PreemptiveAuthInterceptor(AuthSchemeFactory schemeFactory)
	{
		this.schemeFactory = schemeFactory;
	}


	@Override
	public final void process(HttpRequest request, HttpContext context)
	{
		AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
		CredentialsProvider credentialsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
		HttpHost host = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
		// An existing scheme is left alone, so a scheme chosen after a challenge is not replaced;
		// a missing context attribute skips the step.
		if (authState != null && authState.getAuthScheme() == null && credentialsProvider != null && host != null)
		{
			Credentials credentials = credentialsProvider.getCredentials(new AuthScope(host.getHostName(), host.getPort()));
			// Without matching credentials the request goes out unauthenticated.
			if (credentials != null)
			{
				authState.update(schemeFactory.newInstance(request.getParams()), credentials);
			}
		}
	}
}
