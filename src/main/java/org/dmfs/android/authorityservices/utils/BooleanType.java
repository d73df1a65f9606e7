package org.dmfs.android.authorityservices.utils;

import java.io.IOException;

import org.dmfs.xml.Property;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.parser.ParseException;
import org.dmfs.xml.types.AbstractValueType;
import org.dmfs.xml.writer.ElementWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;

/**
 * A type to represent {@link Boolean} values. It can be configured to be lenient or strict.
 */
public final class BooleanType extends AbstractValueType
{
	/**
	 * A strict Boolean type. It doesn't trim values before parsing and doesn't accept <code>null</code> values when writing.
	 */
	public final static BooleanType strictInstance = new BooleanType(true);

	/**
	 * A lenient Boolean type. It trims values before parsing, returns <code>null</code> for missing values and skips <code>null</code> values when
	 * writing.
	 */
	public final static BooleanType lenientInstance = new BooleanType(false);

	private final boolean strict;


	private BooleanType(boolean strict)
	{
		this.strict = strict;
	}


	@Override
	public final Object parseValue(Object object, String data, ParseContext valueParser) throws ParseException
	{
		// Lenient with null data returns null. Strict with null data yields false, since
		// parseBoolean(null) is false.
		if (data != null || strict)
		{
			Boolean result = null;
			try
			{
				// Only "true" in any letter case gives true; " true" is false in strict mode but
				// true in lenient mode.
				result = Boolean.parseBoolean(strict ? data : data.trim());
			}
			catch (NumberFormatException e)
			{
				if (strict)
				{
					throw new ParseException("could not parse Boolean in '" + data + "'", e);
				}
			}
			return result;
		}
		return null;
	}


	@Override
	public final void writeValue(Property key, Object object, ElementWriter destination, WriteContext writerContext)
		throws IOException, WriteException
	{
		Boolean value = (Boolean) object;
		// Null writes nothing when lenient and throws when strict.
		if (value != null)
		{
			destination.writeText(value.toString(), writerContext);
		}
		else if (strict)
		{
			throw new IllegalStateException("Boolean value is null");
		}
	}
}
