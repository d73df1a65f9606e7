package org.dmfs.carddav.lib;

import android.preference.Preference;
import android.util.Log;

/**
 * Stores the file log level the sync reads when file logging is switched on or off: {@link Log#VERBOSE} or 8 (off).
 */
final class LogLevelChangeListener implements Preference.OnPreferenceChangeListener
{

	final DebugPreferenceEditor editor;


	LogLevelChangeListener(DebugPreferenceEditor editor)
	{
		this.editor = editor;
	}


	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		editor.preferences.edit().putString("file_log_level", String.valueOf((Boolean) newValue ? Log.VERBOSE : 8)).commit();
		return true;
	}
}
