package org.dmfs.http;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.HttpClient;
import org.dmfs.requests.ResponseHandlers;
import org.dmfs.requests.errors.AuthorizationException;
import org.dmfs.requests.errors.NotFoundException;
import org.dmfs.requests.errors.ParsingException;
import org.dmfs.requests.errors.RetryException;
import org.dmfs.requests.types.PropertyRequest;

/**
 * Sends requests with an {@link HttpClient} and hands the responses to a handler.
 */
public final class RequestExecutor
{
	private final HttpClient client;


	public RequestExecutor(HttpClient client)
	{
		this.client = client;
	}


	/**
	 * Sends the request to the given URI.
	 * 
	 * @return the result of the handler.
	 */
	public Object execute(URI uri, PropertyRequest request, ResponseHandlers handler) throws IOException, AuthorizationException, NotFoundException,
		RetryException, ParsingException
	{
		return handler.handleResponse(uri, client.execute(request.createHttpRequest(uri)), request.getParseContext());
	}
}
