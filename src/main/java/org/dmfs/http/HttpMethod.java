package org.dmfs.http;

import java.util.HashMap;
import java.util.Map;


/**
 * An HTTP method. Instances are unique per name.
 */
public final class HttpMethod
{
	private final static Map<String, HttpMethod> METHODS = new HashMap<String, HttpMethod>(16);

	/**
	 * The name of the method, like <code>REPORT</code>.
	 */
	public final String name;


	private HttpMethod(String name)
	{
		this.name = name;
	}


	/**
	 * Returns the {@link HttpMethod} of the given name, creating it if it's not known yet.
	 */
	public static HttpMethod create(String name)
	{
		synchronized (METHODS)
		{
			HttpMethod result = METHODS.get(name);
			if (result == null)
			{
				result = new HttpMethod(name);
				METHODS.put(name, result);
			}
			return result;
		}
	}


	/**
	 * Returns the {@link HttpMethod} of the given name.
	 */
	public static HttpMethod get(String name)
	{
		return create(name);
	}


	@Override
	public String toString()
	{
		return name;
	}
}
