/*
 * Describes one gateway handler read from XML attributes and creates the PushConfig it names on
 * first use. getHandler loads className by reflection, calls that class's constructor taking a
 * GatewayHandler with this object, and caches the result.
 */
package org.dmfs.android.davpush.store;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.dmfs.android.davpush.config.PushConfig;
import org.dmfs.xml.builder.annotations.Attribute;

public class GatewayHandler
{
	@Attribute(name = "uri")
	public URI uri;

	@Attribute(name = "class")
	public String className;

	@Attribute(name = "fallback")
	public boolean fallback = false;

	@Attribute(name = "priority")
	public int priority = 0;

	private PushConfig handler;


	/**
	 * Synchronized so that concurrent first calls create only one instance. Any reflective failure
	 * is rethrown as a RuntimeException and nothing is cached, so a later call tries again.
	 */
	public final synchronized PushConfig getHandler()
	{
		if (handler == null)
		{
			try
			{
				handler = (PushConfig) Class.forName(className).getConstructor(GatewayHandler.class).newInstance(this);
			}
			catch (InstantiationException e)
			{
				throw new RuntimeException("can't load gateway handler", e);
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException("can't load gateway handler", e);
			}
			catch (ClassNotFoundException e)
			{
				throw new RuntimeException("can't load gateway handler", e);
			}
			catch (NoSuchMethodException e)
			{
				throw new RuntimeException("can't load gateway handler", e);
			}
			catch (IllegalArgumentException e)
			{
				throw new RuntimeException("can't load gateway handler", e);
			}
			catch (InvocationTargetException e)
			{
				throw new RuntimeException("can't load gateway handler", e);
			}
		}
		return handler;
	}
}
