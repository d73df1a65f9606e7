package org.dmfs.android.autodiscovery;

/**
 * Values must equal the generated layout ids.
 */
public final class LayoutIds
{
	public final static int layoutSetup = 0x7f040021;

	public final static int layoutAccount = 0x7f04003b;

	public final static int layoutLoginFragment = 0x7f04003c;
}
