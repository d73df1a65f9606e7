/*
 * Holds a single fixed int constant named button; nothing else is declared.
 */
package org.dmfs.resid;

public final class ButtonIds
{
	public final static int button = 0x7f090008;
}
