package org.dmfs.oauth;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link QueryParams} helps to parse all parameters out of a redirect uri.
 * 
 */
public final class QueryParams
{

	/**
	 * Keys and values are stored decoded. A repeated key keeps its last value.
	 */
	private final Map<String, String> params = new HashMap<String, String>();


	/**
	 * Parse the query parameters out of a URL query string, e.g.
	 * "param1=foo&param2&param3=bar%20baz". You can also use the anchor part of a URL, e.g. "#param1=foo&param2".
	 * 
	 * @param query
	 *            The query string.
	 */
	public QueryParams(String query)
	{
		// A null query, e.g. a URI without a fragment, leaves the map empty, so get always returns
		// null.
		if (query == null)
		{
			return;
		}
		for (String s : query.split("&"))
		{
			try
			{
				// Split at the first '=' only: "a=b=c" gives key "a" and value "b=c".
				int pos = s.indexOf("=");
				if (pos >= 0)
				{
					params.put(URLDecoder.decode(s.substring(0, pos), "UTF-8"), URLDecoder.decode(s.substring(pos + 1), "UTF-8"));
				}
				else
				{
					// A bare key is stored with value null, so get cannot tell it from an absent
					// key.
					params.put(URLDecoder.decode(s, "UTF-8"), null);
				}
			}
			catch (UnsupportedEncodingException e)
			{
				// should not happen anyway.
				e.printStackTrace();
			}
		}
	}


	/**
	 * Parse the the fragment part of an URI (mostly the anchor part specified by '#').
	 * 
	 * @param uri
	 *            The URI.
	 */
	public QueryParams(URI uri)
	{
		// Only the fragment is read. A query after '?' is ignored.
		this(uri.getFragment());
	}


	/**
	 * Get a named query part.
	 * 
	 * @param key
	 *            The key of the query part.
	 * 
	 * @return The value of the named query part or <code>null</code> if this query part was not present.
	 */
	public final String get(String key)
	{
		return params.get(key);
	}

}
