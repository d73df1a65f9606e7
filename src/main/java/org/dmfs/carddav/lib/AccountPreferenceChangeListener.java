package org.dmfs.carddav.lib;

import android.preference.ListPreference;
import android.preference.Preference;

/**
 * Shows the new value of a changed account setting as its summary and enables the conflict policy only while the account is not read-only.
 */
final class AccountPreferenceChangeListener implements Preference.OnPreferenceChangeListener
{

	final AccountPreferenceEditor editor;


	AccountPreferenceChangeListener(AccountPreferenceEditor editor)
	{
		this.editor = editor;
	}


	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		if (preference == editor.readOnlyPref)
		{
			editor.conflictPolicyPref.setEnabled(!(Boolean) newValue);
		}
		else if (preference instanceof ListPreference)
		{
			ListPreference list = (ListPreference) preference;
			int index = list.findIndexOfValue((String) newValue);
			list.setSummary(index >= 0 ? list.getEntries()[index] : null);
		}
		else
		{
			preference.setSummary((CharSequence) newValue);
		}
		return true;
	}
}
