/*
 * Holds drawable resource ids; only toolbarDrawable is taken from the generated R class, and the
 * others are fixed integers.
 */
package org.dmfs.android.authorityservices;

public final class DrawableIds
{

	public final static int toolbarDrawable = R.drawable.authorityservices_toolbar_up;

	public final static int statusBarDrawable = 2130837671;

	public final static int accentDrawable = 2130837675;
}
