package org.dmfs.android.asd.model;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.xml.pull.ParserException;
import org.dmfs.xml.pull.ParserState;
import org.dmfs.xml.pull.XmlObjectParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;


/**
 * A kind of account the user can add, with its providers. Read from XML:
 * 
 * <pre>
 * &lt;account-types>&lt;account-type description="...">&lt;provider uri="..."/>...&lt;/account-type>...&lt;/account-types>
 * </pre>
 */
public final class AccountType
{
	/**
	 * Builds an {@link AccountType} from an <code>account-type</code> element.
	 */
	public final static XmlObjectParser.Descriptor descriptor = new XmlObjectParser.Descriptor()
	{
		@Override
		public String elementName()
		{
			return "account-type";
		}


		@Override
		public Object build(XmlObjectParser parser, Object parent, ParserState state) throws XmlPullParserException, IOException,
			ParserException
		{
			AccountType accountType = new AccountType(parser.getAttribute("description"));
			for (Object provider : parser.parseChildren(accountType, state))
			{
				accountType.providers.add(provider);
			}
			return accountType;
		}
	};

	/**
	 * Builds the list of {@link AccountType}s of an <code>account-types</code> element.
	 */
	public final static XmlObjectParser.Descriptor listDescriptor = new XmlObjectParser.Descriptor()
	{
		@Override
		public String elementName()
		{
			return "account-types";
		}


		@Override
		public Object build(XmlObjectParser parser, Object parent, ParserState state) throws XmlPullParserException, IOException,
			ParserException
		{
			parser.register(providerDescriptor);
			return parser.parseChildren(parent, state);
		}
	};

	private final static XmlObjectParser.Descriptor providerDescriptor = new XmlObjectParser.Descriptor()
	{
		@Override
		public String elementName()
		{
			return "provider";
		}


		@Override
		public Object build(XmlObjectParser parser, Object parent, ParserState state) throws ParserException
		{
			String uri = parser.getAttribute("uri");
			if (uri == null)
			{
				throw new ParserException("provider without uri");
			}
			return new Provider(URI.create(uri));
		}
	};

	public final String description;

	public final List providers = new ArrayList();


	public AccountType(String description)
	{
		this.description = description;
	}
}
