/*
 * Holds the attributes of one handler element of the push configuration and turns its class
 * attribute into a TransportHandler. On the first call of getHandler, the class named by className
 * is loaded by reflection and built with this configuration, so that class needs a public
 * constructor taking a PushHandlerConfig$Handler. The instance is then cached for later calls.
 */
package org.dmfs.android.davpush.config;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.dmfs.android.davpush.transporthandlers.TransportHandler;
import org.dmfs.xml.builder.annotations.Attribute;

public class PushHandlerConfig$Handler
{

	@Attribute(name = "class")
	public String className;

	@Attribute(name = "uri")
	public URI uri;

	@Attribute(name = "sender-id")
	public String senderId;

	@Attribute(name = "fallback")
	public boolean fallback = false;

	@Attribute(name = "priority")
	public int priority = 0;

	private TransportHandler handler;


	public final synchronized TransportHandler getHandler()
	{
		if (handler == null)
		{
			// lazily instantiate the configured handler class, passing this configuration to its constructor
			try
			{
				// Any reflection failure, including an exception thrown by the constructor itself,
				// is rethrown unchecked and leaves handler null, so a later call tries again.
				handler = (TransportHandler) Class.forName(className).getConstructor(PushHandlerConfig$Handler.class)
					.newInstance(this);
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
