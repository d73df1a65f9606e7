package org.dmfs.android.nextsteps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.dmfs.carddav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.accounts.Account;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;


/**
 * Launches NextStepsActivity with title, message and account extras, then checks what it shows and
 * what its buttons do. The message extra carries HTML and the view is expected to show it without
 * tags, so the markup is rendered rather than shown raw. The AsyncTask executor is replaced and
 * the main looper idled before any view is read, so the step list is filled by then. The single
 * step button must start the sync settings action with the account under the "account" extra, and
 * the close button must finish the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class NextStepsActivityTest
{
	@Test
	public void opensWithItsExtrasAndClosesOnClose()
	{
		Account account = new Account("user@example.invalid", "org.dmfs.carddav.account");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NextStepsActivity.class);
		intent.putExtra("org.dmfs.android.nextsteps.TITLE", "Account created");
		intent.putExtra("org.dmfs.android.nextsteps.MESSAGE", "Your contacts sync <b>now</b>.");
		intent.putExtra("org.dmfs.android.nextsteps.ACCOUNT", account);

		// the step loader's background work runs at once, its result is posted to the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		NextStepsActivity activity = Robolectric.buildActivity(NextStepsActivity.class, intent).setup().get();
		// Runs what was posted to the main looper, so the container holds its steps before the
		// checks.
		ShadowLooper.idleMainLooper();

		assertEquals("Account created", ((TextView) activity.findViewById(android.R.id.title)).getText().toString());
		assertEquals("Your contacts sync now.", ((TextView) activity.findViewById(android.R.id.message)).getText().toString());

		// the account reaches the step: its button opens the account's sync settings
		LinearLayout container = (LinearLayout) activity.findViewById(R.id.container);
		// Exactly one step is expected for this account; any other step would shift the child
		// index used below.
		assertEquals(1, container.getChildCount());
		Button step = (Button) container.getChildAt(0);
		assertEquals(activity.getString(R.string.next_step_sync_settings), step.getText().toString());
		step.performClick();
		// The shadow records the started intent instead of launching anything, so its action and
		// extra can be inspected.
		Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals("android.settings.ACCOUNT_SYNC_SETTINGS", started.getAction());
		assertEquals(account, started.getParcelableExtra("account"));

		// Checked before the click, so the later assertion shows that the close button, not setup,
		// finishes the activity.
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.close).performClick();
		assertTrue(activity.isFinishing());
	}
}
