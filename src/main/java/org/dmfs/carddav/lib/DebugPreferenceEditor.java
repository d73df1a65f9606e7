/*
 * Builds the debug preference screen from an XML resource and ticks the log-to-file checkbox from
 * the stored file log level. It also lists each log file found by Logger as a clickable entry.
 * Changes to the checkbox go to a LogLevelChangeListener, and all log entries share one
 * LogFileClickListener, which opens a file by the entry's title.
 */
package org.dmfs.carddav.lib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import org.dmfs.logging.Logger;

/**
 * Activity to allow editing of Debug related preferences.
 */
public class DebugPreferenceEditor extends PreferenceActivity
{

	private final static String TAG = "org.dmfs.carddav.sync.DebugPreferenceEditor";

	Preference.OnPreferenceClickListener clickListener = new LogFileClickListener(this);

	SharedPreferences preferences;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		preferences = getSharedPreferences(getApplicationContext().getPackageName() + "_preferences", MODE_PRIVATE);

		addPreferencesFromResource(ResIdsXml.preferences);

		// a file log level of 8 means file logging is off
		CheckBoxPreference logToFilePref = (CheckBoxPreference) findPreference("debug_options_log_to_file");
		// A missing setting defaults to "8", so the box starts unchecked. Any other stored number
		// ticks it, and a non-numeric value makes parseInt throw NumberFormatException.
		logToFilePref.setChecked((Integer.parseInt(preferences.getString("file_log_level", String.valueOf(8)))) != 8);
		logToFilePref.setOnPreferenceChangeListener(new LogLevelChangeListener(this));

		String[] logFiles = Logger.listLogFiles(this);

		if (logFiles != null && logFiles.length > 0)
		{
			PreferenceCategory logFilePref = (PreferenceCategory) findPreference("debug_options_log_files");

			for (String logFileName : logFiles)
			{
				Preference logFile = new Preference(this);
				logFile.setTitle(logFileName);
				logFile.setOnPreferenceClickListener(clickListener);
				logFilePref.addPreference(logFile);
			}
		}
	}
}
