package org.dmfs.utils;

/**
 * Bit flag helper.
 */
public final class Flags
{
	/**
	 * Returns whether all bits of <code>flag</code> are set in <code>flags</code>.
	 */
	public static boolean has(int flags, int flag)
	{
		return (flags & flag) == flag;
	}
}
