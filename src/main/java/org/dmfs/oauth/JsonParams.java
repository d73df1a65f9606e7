package org.dmfs.oauth;

import org.dmfs.oauth.error.ProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse a Json response returned by a token request.
 * 
 */
public final class JsonParams
{
	/**
	 * Parsed token response body. The getters read straight from this object and check nothing up
	 * front.
	 */
	private final JSONObject json;


	/**
	 * Create a {@link JsonParams} from a given {@link JSONObject}.
	 */
	public JsonParams(JSONObject json)
	{
		this.json = json;
	}


	/**
	 * Return a named String parameter from the Json response.
	 * 
	 * @param key
	 *            The key of the value.
	 * 
	 * @return The value.
	 * 
	 * @throws ProtocolException
	 *             If the value can not be found or the type is invalid.
	 */
	public final String getString(String key) throws ProtocolException
	{
		// Missing keys and values of the wrong type both become ProtocolException, with the
		// JSONException kept as cause, so callers handle one checked type.
		try
		{
			return json.getString(key);
		}
		catch (JSONException e)
		{
			throw new ProtocolException("Can not read value " + key, e);
		}
	}


	/**
	 * Return a named Int parameter from the Json response.
	 * 
	 * @param key
	 *            The key of the value.
	 * 
	 * @return The value.
	 * 
	 * @throws ProtocolException
	 *             If the value can not be found or the type is invalid.
	 */
	public final int getInt(String key) throws ProtocolException
	{
		// Same mapping as getString. A missing or unreadable expires_in ends up here.
		try
		{
			return json.getInt(key);
		}
		catch (JSONException e)
		{
			throw new ProtocolException("Can not read value " + key, e);
		}
	}

}
