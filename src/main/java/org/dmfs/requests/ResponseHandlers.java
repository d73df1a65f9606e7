package org.dmfs.requests;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.dmfs.propfind.ResponseResult;
import org.dmfs.requests.errors.AuthorizationException;
import org.dmfs.requests.errors.NotFoundException;
import org.dmfs.requests.errors.ParsingException;
import org.dmfs.requests.errors.RetryException;
import org.dmfs.xml.parser.ParseContext;

/**
 * Handles the response of a WebDAV request: a multi-status response gives a {@link ResponseResult}, error statuses give exceptions.
 */
public final class ResponseHandlers
{
	private ResponseHandlers()
	{
	}


	/**
	 * @return a handler for multi-status responses.
	 */
	public static ResponseHandlers create()
	{
		return new ResponseHandlers();
	}


	/**
	 * Handles the response to a request sent to the given URI.
	 * 
	 * @return a {@link ResponseResult} to read the responses of the multi-status.
	 */
	public Object handleResponse(URI uri, HttpResponse response, ParseContext context) throws IOException, AuthorizationException, NotFoundException,
		RetryException, ParsingException
	{
		int status = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		if (status == HttpStatus.SC_MULTI_STATUS && entity != null)
		{
			return new ResponseResult(uri, entity, context);
		}
		String body = entity == null ? null : EntityUtils.toString(entity);
		if (status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_FORBIDDEN)
		{
			throw new AuthorizationException(status + " " + body, null);
		}
		if (status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_GONE)
		{
			throw new NotFoundException(status + " " + body, null);
		}
		throw new RetryException(status, body);
	}
}
