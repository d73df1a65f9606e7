package org.dmfs.android.asd.handler;

import java.io.IOException;

import org.dmfs.xml.pull.ParserException;
import org.dmfs.xml.pull.ParserState;
import org.dmfs.xml.pull.XmlObjectParser;
import org.xmlpull.v1.XmlPullParserException;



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
	 * Builds the list of {@link HandlerConfig}s of a <code>handlers</code> element, its children built by {@link HandlerSchema#DESCRIPTOR}.
	 */
	public final static XmlObjectParser.Descriptor HANDLER_LIST = new XmlObjectParser.Descriptor()
	{
		@Override
		public String elementName()
		{
			return "handlers";
		}


		@Override
		public Object build(XmlObjectParser parser, Object parent, ParserState state) throws XmlPullParserException, IOException,
			ParserException
		{
			return parser.parseChildren(parent, state);
		}
	};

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
