package org.dmfs.oauth.request;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.dmfs.oauth.JsonParams;
import org.dmfs.oauth.error.AuthorizationException;
import org.dmfs.oauth.error.ProtocolException;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 
 * This request is used by an authorization client to obtain an access token.
 * 
 */
public class TokenRequest extends HttpRequestBase implements HttpEntityEnclosingRequest
{
	/**
	 * Request body. getMethod fixes the method to POST.
	 */
	private HttpEntity entity;


	/**
	 * Create a new {@link TokenRequest} for the give Uri.
	 * 
	 * @param uri
	 *            The uri to request.
	 */
	public TokenRequest(URI uri)
	{
		// Subclasses add the headers and the form entity after this.
		setURI(uri);
	}


	@Override
	public boolean expectContinue()
	{
		// Expect: 100-continue applies only if a caller added that header explicitly.
		Header expect = getFirstHeader("Expect");
		return expect != null && "100-continue".equalsIgnoreCase(expect.getValue());
	}


	/**
	 * Retrieve a named optional string value from a provided {@link JSONObject}.
	 * 
	 * @param json
	 *            The json to parse.
	 * @param name
	 *            The name of the values.
	 * 
	 * @return The String value or <code>null</code> if the value could not be read or the value was null.
	 */
	private static String getOptionalString(JSONObject json, String name)
	{
		try
		{
			// Absent keys and unreadable values both give null, so an optional field never aborts
			// error parsing.
			if (json.has(name))
			{
				return json.getString(name);
			}
		}
		catch (JSONException e)
		{
			// ignore
		}
		return null;
	}


	/**
	 * Parse a given http response for a token request.
	 * 
	 * @param resp
	 *            The http response to parse.
	 * 
	 * @return A collection of parsed data.
	 * 
	 * @throws AuthorizationException
	 *             If the remote side reports an error.
	 * @throws ProtocolException
	 *             If the remote side violates the protocol.
	 */
	public static JsonParams parseTokenResponse(HttpResponse resp) throws AuthorizationException, ProtocolException
	{
		StatusLine status = resp.getStatusLine();
		// Only 200 counts as success. Every status other than 200 or 400, including other 2xx
		// codes and 401, ends in ProtocolException.
		if (status.getStatusCode() == 200)
		{
			JSONObject json = readJson(resp.getEntity());
			return new JsonParams(json);
		}
		else if (status.getStatusCode() == 400)
		{
			// "Bad Request" indicates an authorization error
			JSONObject json = readJson(resp.getEntity());
			// A 400 must name an error code. Without one, the body does not follow the token error
			// format.
			if (!json.has("error"))
			{
				// bad request without error code
				throw new ProtocolException("\"Bad Request\" without error message received " + json.toString());
			}
			try
			{
				// The try is only there to catch JSONException from getString. The
				// AuthorizationException itself passes through.
				throw new AuthorizationException(json.getString("error"), getOptionalString(json, "error_description"), getOptionalString(json, "error_uri"),
					getOptionalString(json, "state"));
			}
			catch (JSONException e)
			{
				throw new ProtocolException("can't determine error from " + json.toString(), e);
			}
		}
		else
		{
			// any other
			throw new ProtocolException("unexpected response code " + status.getStatusCode());
		}
	}


	/**
	 * Read and parse a JSON object from a given {@link HttpEntity}.
	 * 
	 * @param entity
	 *            The entity to parse.
	 * 
	 * @return The entity.
	 * 
	 * @throws ProtocolException
	 *             We could not read or parse the response.
	 */
	private static JSONObject readJson(HttpEntity entity) throws ProtocolException
	{
		// A response without a body is a protocol error, whatever its status.
		if (entity == null)
		{
			throw new ProtocolException("Empty message received.");
		}

		String resp;
		try
		{
			// Consumes the entity. The charset comes from Content-Type, or the library default if
			// none is given.
			resp = EntityUtils.toString(entity);
		}
		catch (ParseException e)
		{
			throw new ProtocolException("Error in respose", e);
		}
		catch (IOException e)
		{
			throw new ProtocolException("Error in respose", e);
		}

		try
		{
			// The body must be a JSON object. A top-level array or plain text fails here, and the
			// raw body is put into the message.
			return new JSONObject(new JSONTokener(resp));
		}
		catch (JSONException e)
		{
			throw new ProtocolException("Error in respose '" + resp + "'", e);
		}
	}


	@Override
	public HttpEntity getEntity()
	{
		return entity;
	}


	@Override
	public String getMethod()
	{
		// Always POST.
		return HttpPost.METHOD_NAME;
	}


	@Override
	public void setEntity(HttpEntity entity)
	{
		this.entity = entity;
	}

}
