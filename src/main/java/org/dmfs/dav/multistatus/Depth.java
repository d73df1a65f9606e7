package org.dmfs.dav.multistatus;

/**
 * The value of a WebDAV Depth header.
 */
public final class Depth
{
	public final static Depth zero = new Depth("0");

	public final static Depth one = new Depth("1");

	public final static Depth infinity = new Depth("infinity");

	private final String mValue;


	private Depth(String value)
	{
		mValue = value;
	}


	/**
	 * Returns the {@link Depth} of the given header value.
	 * 
	 * @throws IllegalArgumentException
	 *             if the value is not a valid depth.
	 */
	public static Depth parse(String depth)
	{
		String value = depth == null ? null : depth.trim();
		if (zero.mValue.equals(value))
		{
			return zero;
		}
		if (one.mValue.equals(value))
		{
			return one;
		}
		if (infinity.mValue.equalsIgnoreCase(value))
		{
			return infinity;
		}
		throw new IllegalArgumentException("invalid depth " + depth);
	}


	@Override
	public String toString()
	{
		return mValue;
	}
}
