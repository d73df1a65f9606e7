package org.dmfs.xml.pull;

import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.android.parsing.AndroidParserContext;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;


/**
 * Builds objects from an XML document: each element is built by the {@link Descriptor} of its name.
 */
public final class XmlObjectParser
{
	/**
	 * Builds the object of one element, the parser standing on its start tag.
	 */
	public interface Descriptor
	{
		String elementName();


		Object build(XmlObjectParser parser, Object parent, ParserState state) throws XmlPullParserException, IOException, ParserException;
	}

	private final XmlPullParser mParser;

	private final AndroidParserContext mContext;

	private final Map<String, Descriptor> mDescriptors = new HashMap<String, Descriptor>();


	public XmlObjectParser(XmlPullParser parser, AndroidParserContext context)
	{
		mParser = parser;
		mContext = context;
	}


	/**
	 * Registers the descriptor of the child elements named {@link Descriptor#elementName()}.
	 */
	public void register(Descriptor descriptor)
	{
		mDescriptors.put(descriptor.elementName(), descriptor);
	}


	/**
	 * Builds the document's root element with <code>descriptor</code>.
	 */
	public Object parse(Descriptor descriptor, Object parent, ParserState state) throws XmlPullParserException, IOException, ParserException
	{
		while (mParser.next() != XmlPullParser.START_TAG)
		{
			if (mParser.getEventType() == XmlPullParser.END_DOCUMENT)
			{
				throw new ParserException("no element");
			}
		}
		if (!descriptor.elementName().equals(mParser.getName()))
		{
			throw new ParserException("unexpected element " + mParser.getName());
		}
		return descriptor.build(this, parent, state);
	}


	/**
	 * Builds the children of the current element with the registered descriptors (skipping others) and moves to its end tag.
	 */
	public List<Object> parseChildren(Object parent, ParserState state) throws XmlPullParserException, IOException, ParserException
	{
		List<Object> result = new ArrayList<Object>();
		int depth = mParser.getDepth();
		while (mParser.next() != XmlPullParser.END_TAG || mParser.getDepth() > depth)
		{
			if (mParser.getEventType() == XmlPullParser.START_TAG && mParser.getDepth() == depth + 1)
			{
				Descriptor descriptor = mDescriptors.get(mParser.getName());
				if (descriptor != null)
				{
					result.add(descriptor.build(this, parent, state));
				}
			}
		}
		return result;
	}


	/**
	 * Returns the value of an attribute of the current element, a string resource reference resolved.
	 */
	public String getAttribute(String name)
	{
		int resource = mParser instanceof XmlResourceParser ? ((XmlResourceParser) mParser).getAttributeResourceValue(null, name, 0) : 0;
		return resource != 0 ? mContext.context.getString(resource) : mParser.getAttributeValue(null, name);
	}
}
