/*
 * Holds four fixed int constants named first to fourth, declared out of name order.
 */
package org.dmfs.resid;

public final class StringIds
{
	public final static int fourth = 0x7f0d00a7;

	public final static int first = 0x7f0d0096;

	public final static int third = 0x7f0d0095;

	public final static int second = 0x7f0d00a6;
}
