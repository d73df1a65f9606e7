package org.dmfs.xml.pull;

import java.io.IOException;

import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.XmlContext;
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

	private final XmlContext mContext;


	public XmlObjectPull(XmlPullParser parser)
	{
		this(parser, null);
	}


	/**
	 * @param context
	 *            The {@link XmlContext} to look up the properties of elements in.
	 */
	public XmlObjectPull(XmlPullParser parser, XmlContext context)
	{
		mParser = parser;
		mContext = context;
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
			property = Property.get(name, null, mContext);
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
				Property child = Property.get(QName.get(parser.getNamespace(), parser.getName()), property, mContext);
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
