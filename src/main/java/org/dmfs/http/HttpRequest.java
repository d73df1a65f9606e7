package org.dmfs.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.dmfs.http.exceptions.ProtocolException;


/**
 * An HTTP request: its method, headers and body, and the handler for each response.
 */
public interface HttpRequest
{
	/**
	 * Returns the handler for the given response or <code>null</code> if the response status is not handled.
	 */
	public ResponseHandler responseHandler(HttpResponse response) throws ProtocolException;


	public HttpMethod method();


	/**
	 * Adds the request's own headers to the outgoing request.
	 */
	public void updateHeaders(org.apache.http.HttpRequest request);


	/**
	 * Returns the body to send or <code>null</code> if the request has none.
	 */
	public RequestEntity requestEntity();
}
