package org.dmfs.android.nextsteps;

import android.content.Intent;

/**
 * A step the user may take next, shown as an action button by {@link NextStepsActivity}. Implementations are listed in
 * <code>R.array.next_step_classes</code> and have a public <code>(Context, Account)</code> constructor.
 * 
 */
public interface NextStep
{
	/**
	 * Returns the label of the action button.
	 */
	public CharSequence getTitle();


	/**
	 * Returns the {@link Intent} that starts this step or <code>null</code> if there is nothing to start.
	 */
	public Intent getIntent();
}
