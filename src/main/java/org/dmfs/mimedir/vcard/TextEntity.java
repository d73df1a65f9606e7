package org.dmfs.mimedir.vcard;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.IVCard21StyleParamGetter;
import org.dmfs.mimedir.MimeDir;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.InvalidParameterException;
import org.dmfs.mimedir.exceptions.MimeDirFormatException;
import org.dmfs.utils.InvalidEncodingException;

/**
 * A vCard property with a text value. Values are escaped (<code>\\ \, \; \n</code>) on the wire and plain here. The TYPE parameter is mapped to a type
 * code by the {@link ITypeMapper} registered for the property name.
 */
public class TextEntity extends MimeDirEntity implements IVCard21StyleParamGetter
{

	public TextEntity(ContentLine contentLine)
	{
		super(contentLine);
		contentLine.assignVCard21StyleParameters(this);
	}


	/**
	 * Names the bare parameters of vCard 2.1: encodings are ENCODING, charsets CHARSET, INLINE and URL are VALUE, all others TYPE.
	 */
	@Override
	public String getParamName(String value)
	{
		String upper = value.toUpperCase();
		if (MimeDir.ENCODING_QUOTED_PRINTABLE_COMPAT.equals(upper) || MimeDir.ENCODING_BASE64.equals(upper) || MimeDir.ENCODING_B.equals(upper)
			|| MimeDir.ENCODING_8BIT_COMPAT.equals(upper) || MimeDir.ENCODING_7BIT_COMPAT.equals(upper))
		{
			return MimeDir.PARAM_ENCODING;
		}
		if ("INLINE".equals(upper) || "URL".equals(upper))
		{
			return MimeDir.PARAM_VALUE;
		}
		try
		{
			if (Charset.isSupported(value))
			{
				return MimeDir.PARAM_CHARSET_COMPAT;
			}
		}
		catch (IllegalArgumentException e)
		{
			// not a charset name
		}
		return MimeDir.PARAM_TYPE;
	}


	/**
	 * Returns the value as it stands on the wire, decoded but still escaped.
	 */
	protected final String getRawValue() throws MimeDirFormatException
	{
		try
		{
			return mContentLine.getTextValue();
		}
		catch (InvalidEncodingException e)
		{
			throw new MimeDirFormatException(e.getMessage());
		}
	}


	public String getValue() throws MimeDirFormatException
	{
		return unescape(getRawValue());
	}


	public void setValue(String value)
	{
		mContentLine.setTextValue(escape(value));
	}


	/**
	 * Returns the type code of the TYPE parameter, 0 if there is no {@link ITypeMapper} for this property.
	 */
	public int getType()
	{
		ITypeMapper mapper = VCard.getTypeMapper(getPropertyName());
		return mapper == null ? 0 : mapper.mapParamEntites(getParameters(MimeDir.PARAM_TYPE));
	}


	/**
	 * Sets the TYPE parameter to the values of the given type code.
	 */
	public void setType(int type)
	{
		ITypeMapper mapper = VCard.getTypeMapper(getPropertyName());
		if (mapper != null)
		{
			try
			{
				Set<String> types = mapper.mapParamValue(type);
				if (types.isEmpty())
				{
					mContentLine.deleteParameter(MimeDir.PARAM_TYPE);
				}
				else
				{
					mContentLine.replaceParameter(MimeDir.PARAM_TYPE, types);
				}
			}
			catch (InvalidParameterException e)
			{
				// only ENCODING is protected
				throw new IllegalStateException(e);
			}
		}
	}


	public String getParameter(String name)
	{
		return mContentLine.getFirstParameterValue(name);
	}


	public void setParameter(String name, String value) throws InvalidParameterException
	{
		mContentLine.replaceParameter(name, value);
	}


	/**
	 * Returns the values of the given parameter or <code>null</code>.
	 */
	public Set<String> getParameters(String name)
	{
		return mContentLine.getParamterValueSet(name);
	}


	/**
	 * Escapes backslashes, line breaks, commas and semicolons.
	 */
	static String escape(String value)
	{
		if (value == null)
		{
			return "";
		}
		return value.replace("\\", "\\\\").replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n").replace(",", "\\,").replace(";", "\\;");
	}


	/**
	 * Splits an escaped value at each unescaped separator and unescapes the parts.
	 */
	static List<String> split(String value, char separator)
	{
		List<String> result = new ArrayList<String>();
		StringBuilder part = new StringBuilder();
		for (int i = 0; i < value.length(); ++i)
		{
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length())
			{
				char next = value.charAt(++i);
				part.append(next == 'n' || next == 'N' ? '\n' : next);
			}
			else if (c == separator)
			{
				result.add(part.toString());
				part.setLength(0);
			}
			else
			{
				part.append(c);
			}
		}
		result.add(part.toString());
		return result;
	}


	static String unescape(String value)
	{
		// NUL never occurs in a value, so nothing is split
		return split(value, '\0').get(0);
	}
}
