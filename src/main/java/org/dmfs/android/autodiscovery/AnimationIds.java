/*
 * Pairs enter and exit animations for forward steps with popEnter and popExit for steps back
 * through the back stack.
 */
package org.dmfs.android.autodiscovery;

import org.dmfs.carddav.lib.R;


/**
 * The animations of the setup's fragment transitions.
 */
public final class AnimationIds
{
	public final static int enter = R.anim.setup_enter;

	public final static int exit = R.anim.setup_exit;

	public final static int popEnter = R.anim.setup_pop_enter;

	public final static int popExit = R.anim.setup_pop_exit;
}
