package org.dmfs.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import android.text.TextUtils;


/**
 * String helpers: joining, unquoting, message digests and their hex form.
 */
public final class StringUtils
{
	private final static char[] HEX_DIGITS = "0123456789abcdef".toCharArray();


	/**
	 * Joins the given pieces without a separator.
	 */
	public static String bigJoin(List<String> pieces)
	{
		return bigJoinWithDelimiter("", pieces);
	}


	/**
	 * Joins the given pieces with the given delimiter.
	 */
	public static String bigJoinWithDelimiter(String delimiter, List<String> pieces)
	{
		return TextUtils.join(delimiter, pieces);
	}


	/**
	 * Joins the given values with the given delimiter, a <code>null</code> value gives an empty piece.
	 */
	public static String joinWithDelimiter(String delimiter, String... values)
	{
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < values.length; ++i)
		{
			if (i > 0)
			{
				result.append(delimiter);
			}
			if (values[i] != null)
			{
				result.append(values[i]);
			}
		}
		return result.toString();
	}


	/**
	 * Joins the values at the given indices, in that order, with the given delimiter. Missing and empty values are skipped.
	 */
	public static String orderedJoin(String[] values, String delimiter, int[] order)
	{
		StringBuilder result = new StringBuilder();
		for (int index : order)
		{
			if (index < values.length && !TextUtils.isEmpty(values[index]))
			{
				if (result.length() > 0)
				{
					result.append(delimiter);
				}
				result.append(values[index]);
			}
		}
		return result.toString();
	}


	/**
	 * Removes the double quotes around a value, if it has them.
	 */
	public static String unquote(String value)
	{
		if (value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
		{
			return value.substring(1, value.length() - 1);
		}
		return value;
	}


	/**
	 * Returns the digest of the given data, using the given algorithm (like "MD5" or "SHA1").
	 */
	public static byte[] digestByteArray(String algorithm, byte[] data)
	{
		try
		{
			return MessageDigest.getInstance(algorithm).digest(data);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalArgumentException("unknown digest algorithm " + algorithm, e);
		}
	}


	/**
	 * Returns the lower case hex digits of the given bytes, with the given separator between two bytes.
	 */
	public static String byteArrayToHex(String separator, byte[] data)
	{
		StringBuilder result = new StringBuilder(data.length * (2 + separator.length()));
		for (int i = 0; i < data.length; ++i)
		{
			if (i > 0)
			{
				result.append(separator);
			}
			result.append(HEX_DIGITS[(data[i] >> 4) & 0x0f]).append(HEX_DIGITS[data[i] & 0x0f]);
		}
		return result.toString();
	}


	/**
	 * Returns a {@link Set} of the given values.
	 */
	public static Set<String> toSet(String[] values)
	{
		return new HashSet<String>(Arrays.asList(values));
	}
}
