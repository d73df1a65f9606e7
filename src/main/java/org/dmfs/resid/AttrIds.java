/*
 * Holds two fixed int constants named first and second, and nothing else.
 */
package org.dmfs.resid;

public final class AttrIds
{
	public final static int second = 0x7f040023;

	public final static int first = 0x7f040025;
}
