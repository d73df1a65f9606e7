/*
 * Runs requests for an HttpClientFactory with one httpclient built from the factory's schemes,
 * parameters and authentication schemes. prepare() must run first, because execute and getClient
 * use the client it creates. execute builds the request, sends it, hands the response to the
 * request's handler and then releases the response body.
 */
package org.dmfs.httpclient;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.dmfs.http.HttpExecutor;
import org.dmfs.http.exceptions.ProtocolError;
import org.dmfs.http.requests.ResponseHandlerRequest;


/**
 * An httpclient made by a {@link HttpClientFactory}. Call {@link #prepare()} before using it.
 */
public final class ManagedHttpClient implements HttpExecutor
{
	private final SchemeRegistry mSchemes;
	private final HttpParams mParams;
	private final List<AuthSchemeFactory> mAuthSchemeFactories;
	private DefaultHttpClient mClient;


	ManagedHttpClient(SchemeRegistry schemes, HttpParams params, List<AuthSchemeFactory> authSchemeFactories)
	{
		mSchemes = schemes;
		mParams = params;
		// This is the factory's own list, so factories added to it before prepare() are registered
		// too.
		mAuthSchemeFactories = authSchemeFactories;
	}


	/**
	 * Sets up the client with the factory's schemes, parameters and authentication schemes.
	 */
	public void prepare()
	{
		mClient = new DefaultHttpClient(new BasicClientConnectionManager(mSchemes), mParams);
		for (AuthSchemeFactory factory : mAuthSchemeFactories)
		{
			// A throwaway scheme instance is made only to learn the name under which the factory's
			// scheme is registered.
			mClient.getAuthSchemes().register(factory.newInstance(new BasicHttpParams()).getSchemeName(), factory);
		}
	}


	public HttpClient getClient()
	{
		return mClient;
	}


	@Override
	public Object execute(URI uri, ResponseHandlerRequest request, HttpParams options) throws IOException
	{
		HttpUriRequest httpRequest = request.create(uri);
		// The given options replace the request's own parameters.
		httpRequest.setParams(options);
		HttpResponse response;
		try
		{
			response = mClient.execute(httpRequest);
		}
		catch (ClientProtocolException e)
		{
			// Wrapped as ProtocolError, an IOException, to match the declared exceptions.
			throw new ProtocolError("protocol error", e);
		}
		try
		{
			return request.handleResponse(response);
		}
		finally
		{
			// Runs even when the handler throws, so the rest of the body is read and the
			// connection is freed for the next request.
			EntityUtils.consumeQuietly(response.getEntity());
		}
	}
}
