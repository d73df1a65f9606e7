package org.dmfs.android.asd.handler;

import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.types.ListValueType;


/**
 * A configured {@link DiscoveryHandler}. A handler list is read from XML:
 * 
 * <pre>
 * &lt;handlers>&lt;handler class="..."/>...&lt;/handlers>
 * </pre>
 */
public final class HandlerConfig
{
	/**
	 * The list of {@link HandlerConfig}s of a <code>handlers</code> element.
	 */
	public final static Property HANDLER_LIST = new Property(QName.get("handlers"), new ListValueType<HandlerConfig>(HandlerSchema.DESCRIPTOR));

	private final DiscoveryHandler mHandler;


	HandlerConfig(DiscoveryHandler handler)
	{
		mHandler = handler;
	}


	public DiscoveryHandler getHandler()
	{
		return mHandler;
	}
}
