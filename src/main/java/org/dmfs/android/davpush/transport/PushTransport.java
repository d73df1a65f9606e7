package org.dmfs.android.davpush.transport;

import java.net.URI;
import java.util.Map;
import org.dmfs.xml.parser.Reusable;
import org.dmfs.xml.types.ValueFactory;

/**
 * Represents a push transport.
 * 
 */
public final class PushTransport implements Reusable
{

	/**
	 * A factory to create / reset {@link PushTransport} objects.
	 */
	public static final ValueFactory factory = new TransportDataHandler();

	/**
	 * The default URI to use if the subscription request doesn't contain a valid <href>transport-uri</href> element.
	 */
	public final static URI defaultUri = URI.create("http://push.example/any-transport");

	/**
	 * The transport URI. Defaults to {@link #defaultUri}
	 */
	URI uri = defaultUri;

	/**
	 * The time to live of the resource in seconds Default value is 2 weeks (1209600).
	 */
	int ttl = 1209600;

	/**
	 * Any additional parameters received with the <href>transport-data</href> element.
	 */
	Map params;


	/**
	 * Returns the transport URI.
	 * 
	 * @return The transport URI
	 */
	public URI getUri()
	{
		return uri;
	}


	/**
	 * Returns the transport TTL in milliseconds.
	 * 
	 * @return the TTL in milliseconds
	 */
	public int getTtlMillis()
	{
		// Computed as long, so ttl values above 2147483 seconds (about 24.8 days) are capped at Integer.MAX_VALUE.
		// The default 1209600 gives 1209600000 ms.
		return (int) Math.min(ttl * 1000L, Integer.MAX_VALUE);
	}


	/**
	 * Restores the defaults so a reused instance carries nothing over from the previous element:
	 * defaultUri and 1209600 seconds (14 days).
	 */
	@Override
	final public void recycle()
	{
		// reset to default values
		uri = defaultUri;
		ttl = 1209600;
		if (params != null)
		{
			// The params map is cleared in place, not replaced, so every holder of the reference
			// sees it empty.
			params.clear();
		}
	}

}
