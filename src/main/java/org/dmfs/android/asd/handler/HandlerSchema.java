package org.dmfs.android.asd.handler;

import org.dmfs.xml.pull.ParserException;
import org.dmfs.xml.pull.ParserState;
import org.dmfs.xml.pull.XmlObjectParser;


/**
 * The elements of a handler list.
 */
public final class HandlerSchema
{
	/**
	 * Builds a {@link HandlerConfig} from a <code>handler</code> element naming its {@link DiscoveryHandler} class.
	 */
	public final static XmlObjectParser.Descriptor DESCRIPTOR = new XmlObjectParser.Descriptor()
	{
		@Override
		public String elementName()
		{
			return "handler";
		}


		@Override
		public Object build(XmlObjectParser parser, Object parent, ParserState state) throws ParserException
		{
			String name = parser.getAttribute("class");
			try
			{
				return new HandlerConfig((DiscoveryHandler) Class.forName(name).newInstance());
			}
			catch (Exception e)
			{
				throw new ParserException("can't create handler " + name);
			}
		}
	};


	private HandlerSchema()
	{
	}
}
