package org.dmfs.android.authorityservices.utils;

import java.io.IOException;

import org.dmfs.k.a.a_2;
import org.dmfs.k.b.d;
import org.dmfs.k.c.g;

/**
 * A type to represent {@link Boolean} values. It can be configured to be lenient or strict.
 */
public final class BooleanType extends a_2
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
	public final Object a(Object object, String data, org.dmfs.k.b.a valueParser) throws d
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
					throw new d("could not parse Boolean in '" + data + "'", e);
				}
			}
			return result;
		}
		return null;
	}


	@Override
	public final void a(org.dmfs.k.a_2 key, Object object, g destination, org.dmfs.k.c.a writerContext)
		throws IOException, org.dmfs.k.c.b
	{
		Boolean object2 = (Boolean) object;
		// Null writes nothing when lenient and throws when strict.
		if (object2 != null)
		{
			destination.a(object2.toString(), writerContext);
		}
		else if (strict)
		{
			throw new IllegalStateException("Boolean value is null");
		}
	}
}
