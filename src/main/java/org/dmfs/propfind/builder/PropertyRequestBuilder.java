package org.dmfs.propfind.builder;

import java.util.HashMap;

import org.dmfs.dav.multistatus.Depth;
import org.dmfs.dav.multistatus.PropFind;
import org.dmfs.pool.ObjectPool;
import org.dmfs.xml.Property;

/**
 * Collects the properties of a PROPFIND request.
 */
public final class PropertyRequestBuilder
{
	/**
	 * The pool that provides reusable objects when the response is parsed.
	 */
	public final ObjectPool pool;

	/**
	 * The depth of the request.
	 */
	public final Depth depth;

	/**
	 * The request body.
	 */
	public final PropFind propFind = new PropFind();


	public PropertyRequestBuilder(ObjectPool pool, Depth depth)
	{
		this.pool = pool;
		this.depth = depth;
	}


	/**
	 * Adds properties to request.
	 */
	public PropertyRequestBuilder add(Property... properties)
	{
		if (propFind.properties == null)
		{
			propFind.properties = new HashMap();
		}
		for (Property property : properties)
		{
			propFind.properties.put(property, null);
		}
		return this;
	}
}
