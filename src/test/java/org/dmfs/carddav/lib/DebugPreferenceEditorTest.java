/*
 * Tests the debug settings activity. The first test writes two log files through Logger, checks
 * that the editor lists both, and checks that clicking one posts a notification carrying its
 * contents. The second toggles file logging and checks the level stored in preferences. Both use
 * the activity only after setup() has brought it to the shown state.
 */
package org.dmfs.carddav.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.dmfs.logging.Logger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.util.Log;


@RunWith(RobolectricTestRunner.class)
public class DebugPreferenceEditorTest
{

	@Test
	public void listsTheLogFilesAndSendsOneThroughABugNotification() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// VERBOSE lets the Logger.i lines reach the files. Each startLogFile starts a file whose
		// name ends with "-" plus the given name plus ".log", and closeLogFile ends the second
		// before the editor lists them.
		Logger.setFileLogLevel(Log.VERBOSE);
		Logger.startLogFile(context, "com.android.contacts");
		Logger.i("Sync", "contacts sync");
		Logger.startLogFile(context, "org.dmfs.carddav.sync.addressbooks");
		Logger.i("Sync", "address book sync");
		Logger.closeLogFile();

		DebugPreferenceEditor editor = Robolectric.buildActivity(DebugPreferenceEditor.class).setup().get();
		PreferenceCategory logs = (PreferenceCategory) editor.findPreference("debug_options_log_files");
		// Exactly two entries are listed, with the contacts log first.
		assertEquals(2, logs.getPreferenceCount());
		assertTrue(logs.getPreference(0).getTitle().toString().endsWith("-com.android.contacts.log"));
		String name = logs.getPreference(1).getTitle().toString();
		assertTrue(name.endsWith("-org.dmfs.carddav.sync.addressbooks.log"));

		// bug notifications are off, a log is sent anyway
		logs.getPreference(1).performClick(editor.getPreferenceScreen());

		Notification notification = shadowOf((NotificationManager) editor.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Log " + name, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().endsWith(" I Sync address book sync\n"));
		assertEquals(1, notification.actions.length);
	}


	@Test
	public void switchesFileLogging()
	{
		// Each test builds its own editor; file logging starts unchecked.
		DebugPreferenceEditor editor = Robolectric.buildActivity(DebugPreferenceEditor.class).setup().get();
		CheckBoxPreference logToFile = (CheckBoxPreference) editor.findPreference("debug_options_log_to_file");
		assertFalse(logToFile.isChecked());

		logToFile.performClick(editor.getPreferenceScreen());
		// The preferences are read at once, so the click writes the level immediately, as VERBOSE
		// in string form. A second, newly built editor then shows the box checked.
		assertEquals(String.valueOf(Log.VERBOSE), editor.preferences.getString("file_log_level", null));
		assertTrue(((CheckBoxPreference) Robolectric.buildActivity(DebugPreferenceEditor.class).setup().get().findPreference("debug_options_log_to_file"))
			.isChecked());

		logToFile.performClick(editor.getPreferenceScreen());
		// Unchecking stores "8", one above Log.ASSERT (7).
		assertEquals("8", editor.preferences.getString("file_log_level", null));
	}
}
