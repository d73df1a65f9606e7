package org.dmfs.http;

import java.io.IOException;
import java.net.URI;

import org.apache.http.params.HttpParams;
import org.dmfs.http.requests.ResponseHandlerRequest;


/**
 * Sends requests and returns what their response handlers make of the responses.
 */
public interface HttpExecutor
{
	/**
	 * Sends the request to the given URI with the given request parameters.
	 * 
	 * @throws org.dmfs.http.exceptions.ProtocolError
	 *             if the exchange broke the HTTP protocol.
	 * @throws org.dmfs.http.exceptions.RedirectionException
	 *             if the server redirects and the request has no handler for it.
	 * @throws org.dmfs.http.exceptions.UnexpectedStatusException
	 *             if the request has no handler for the response status.
	 * @throws org.dmfs.http.exceptions.ProtocolException
	 *             if the handler can't handle the response.
	 */
	public Object execute(URI uri, ResponseHandlerRequest request, HttpParams options) throws IOException;
}
