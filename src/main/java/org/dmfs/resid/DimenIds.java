/*
 * Holds a single fixed int constant named dimension; nothing else is declared.
 */
package org.dmfs.resid;

public final class DimenIds
{
	public final static int dimension = 0x7f070005;
}
