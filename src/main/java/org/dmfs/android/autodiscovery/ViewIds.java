/*
 * Copies the setup views' ids from the library's generated R class into constants, so setup code
 * uses ViewIds rather than R.
 */
package org.dmfs.android.autodiscovery;

import org.dmfs.carddav.lib.R;


/**
 * The view ids of the setup layouts.
 */
public final class ViewIds
{
	public final static int container = R.id.container;

	public final static int username = R.id.username;

	public final static int primaryButton = R.id.primaryButton;

	public final static int secondaryButton = R.id.secondaryButton;

	public final static int tertiaryButton = R.id.tertiaryButton;
}
