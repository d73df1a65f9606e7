package org.dmfs.xml;

import java.util.HashMap;
import java.util.Map;


/**
 * A qualified XML name: a namespace and a local name. Instances are unique, so they can be compared by identity.
 */
public final class QName
{
	private final static Map<String, QName> CACHE = new HashMap<String, QName>(128);

	/**
	 * The namespace, <code>null</code> for names without namespace.
	 */
	public final String namespace;

	/**
	 * The local name.
	 */
	public final String name;


	private QName(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}


	/**
	 * Returns the {@link QName} of the given namespace and name.
	 * 
	 * @param namespace
	 *            The namespace, <code>null</code> or an empty String for none.
	 * @param name
	 *            The local name.
	 * @return The one {@link QName} instance of this name.
	 */
	public static QName get(String namespace, String name)
	{
		if (namespace != null && namespace.length() == 0)
		{
			namespace = null;
		}
		String key = namespace == null ? name : namespace + "\n" + name;
		synchronized (CACHE)
		{
			QName result = CACHE.get(key);
			if (result == null)
			{
				result = new QName(namespace, name);
				CACHE.put(key, result);
			}
			return result;
		}
	}


	/**
	 * Returns the {@link QName} of a name without namespace.
	 */
	public static QName get(String name)
	{
		return get(null, name);
	}


	@Override
	public String toString()
	{
		return namespace == null ? name : "{" + namespace + "}" + name;
	}
}
