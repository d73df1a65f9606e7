package org.dmfs.xml.pull;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.ParserContext;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.parser.ParseException;
import org.dmfs.xml.types.ValueFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;


/**
 * Pulls typed objects from an {@link XmlPullParser}. The parser must process namespaces.
 */
public final class XmlObjectPull
{
	private final XmlPullParser mParser;

	private ParserContext mContext;

	private final Map<QName, Property> mRegistered = new HashMap<QName, Property>(8);


	public XmlObjectPull(XmlPullParser parser)
	{
		this(parser, null);
	}


	/**
	 * @param context
	 *            The {@link ParserContext} to look up the properties of elements in.
	 */
	public XmlObjectPull(XmlPullParser parser, ParserContext context)
	{
		mParser = parser;
		mContext = context;
	}


	/**
	 * Look up the properties of elements in the given {@link ParserContext}.
	 */
	public void useSettings(ParserContext context)
	{
		mContext = context;
	}


	/**
	 * Make the given {@link Property} known to this parser, wherever its element appears.
	 */
	public void register(Property property)
	{
		mRegistered.put(property.name, property);
	}


	/**
	 * Find the {@link Property} of an element: a registered one (see {@link Property#get(QName, Property, ParserContext)}), one registered with this
	 * parser or a default of the parent's type.
	 */
	private Property property(QName name, Property parent)
	{
		Property result = Property.get(name, parent, mContext);
		if (result == null)
		{
			result = mRegistered.get(name);
		}
		if (result == null && parent != null)
		{
			result = parent.type.getChildProperty(name);
		}
		return result;
	}


	/**
	 * Parse the next element.
	 * 
	 * @param property
	 *            The {@link Property} the element must have or <code>null</code> to look it up by its name.
	 * @param recycle
	 *            A value to reuse or <code>null</code>.
	 * @param context
	 *            The {@link ParseContext} of this parse.
	 * @return The value of the element.
	 */
	public Object pull(Property property, Object recycle, ParseContext context) throws XmlPullParserException, IOException, ParseException
	{
		XmlPullParser parser = mParser;
		int event = parser.getEventType();
		while (event != XmlPullParser.START_TAG)
		{
			if (event == XmlPullParser.END_DOCUMENT)
			{
				throw new ParseException("no element found");
			}
			event = parser.next();
		}
		QName name = QName.get(parser.getNamespace(), parser.getName());
		if (property == null)
		{
			property = property(name, null);
			if (property == null)
			{
				throw new ParseException("unknown element " + name);
			}
		}
		else if (property.name != name)
		{
			throw new ParseException("expected element " + property.name + " but found " + name);
		}
		return parseElement(property, recycle, context);
	}


	private Object parseElement(Property property, Object recycle, ParseContext context) throws XmlPullParserException, IOException, ParseException
	{
		XmlPullParser parser = mParser;
		ValueFactory type = property.type;
		Object value = type.startValue(property, recycle, context);
		for (int i = 0, count = parser.getAttributeCount(); i < count; ++i)
		{
			value = type.parseChildElement(property, value, QName.get(parser.getAttributeNamespace(i), parser.getAttributeName(i)),
				parser.getAttributeValue(i), context);
		}

		StringBuilder text = new StringBuilder(32);
		int depth = parser.getDepth();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() != depth)
		{
			if (event == XmlPullParser.START_TAG)
			{
				Property child = property(QName.get(parser.getNamespace(), parser.getName()), property);
				if (child == null)
				{
					skip(parser);
				}
				else
				{
					value = type.addChildValue(value, child, parseElement(child, context.getRecycled(child), context), context);
				}
			}
			else if (event == XmlPullParser.TEXT)
			{
				text.append(parser.getText());
			}
			else if (event == XmlPullParser.END_DOCUMENT)
			{
				throw new ParseException("unexpected end of document in " + property.name);
			}
		}
		value = type.parseValue(value, text.toString(), context);
		return type.finishValue(value, context);
	}


	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		int depth = parser.getDepth();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() != depth)
		{
			if (event == XmlPullParser.END_DOCUMENT)
			{
				throw new XmlPullParserException("unexpected end of document", parser, null);
			}
		}
	}
}
