/*
 * Edits one account's sync settings, which are stored as account user data. onCreate looks up each
 * preference from the XML layout and fills it from the account named by the intent's account
 * extra. It hides the push option unless the build flag or the push preferences enable it, then
 * attaches the change listener and summaries. onDestroy writes every preference still present back
 * to the user data. Preferences missing from the layout stay null and are skipped both ways, and
 * nothing is read or saved when the intent carries no account.
 */
package org.dmfs.carddav.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

public class AccountPreferenceEditor extends PreferenceActivity
{

	private final static String TAG = "org.dmfs.carddav.sync.AccountPreferenceEditor";

	private AccountManager accountManager;
	private Account account;

	CheckBoxPreference readOnlyPref;
	private CheckBoxPreference strictReadOnlyPref;
	private CheckBoxPreference paranoidTlsPref;
	private CheckBoxPreference preemptiveAuthPref;
	ListPreference conflictPolicyPref;
	private ListPreference groupTypePref;
	private CheckBoxPreference syncAutoPref;
	private ListPreference syncIntervalPref;

	private CheckBoxPreference syncImPref;
	private CheckBoxPreference syncPhoneticNamesPref;
	private CheckBoxPreference syncRelationsPref;
	private EditTextPreference socketTimeoutPref;
	private CheckBoxPreference enablePushPref;
	private ListPreference backgroundDataPref;

	private CheckBoxPreference syncOver4gPref;
	private CheckBoxPreference syncOver3gPref;
	private CheckBoxPreference syncOverCdmaPref;
	private CheckBoxPreference syncOverGprsPref;
	private CheckBoxPreference syncOverWlanPref;
	private CheckBoxPreference syncOverEdgePref;
	private CheckBoxPreference syncOverBtPref;
	private CheckBoxPreference syncOverLanPref;
	private CheckBoxPreference syncOverWimaxPref;
	private CheckBoxPreference syncOverOtherPref;
	private ListPreference proxyTypePref;
	private EditTextPreference httpProxyHostPref;

	/**
	 * One listener instance is shared by all preferences that react to changes.
	 */
	private final Preference.OnPreferenceChangeListener preferenceChangeListener = new AccountPreferenceChangeListener(this);

	/**
	 * Set the value of a list preference from the account's user data, falling back to a default if the stored value is not one of its values.
	 * 
	 * @param pref
	 *            The list preference to update.
	 * @param key
	 *            The user data key.
	 * @param defaultRes
	 *            The string resource of the default value.
	 */
	private void setListPreference(ListPreference pref, String key, int defaultRes)
	{
		// A missing key gives null, which matches no entry value, so the default is used just as
		// for any unknown stored value.
		String userProxyType = accountManager.getUserData(account, key);
		if (pref.findIndexOfValue(userProxyType) >= 0)
		{
			pref.setValue(userProxyType);
		}
		else
		{
			pref.setValue(getString(defaultRes));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The preferences must be inflated before the findPreference lookups below, which return
		// null for keys absent from this layout.
		addPreferencesFromResource(ResIdsXml.accountPreferences);

		accountManager = AccountManager.get(this);

		readOnlyPref = (CheckBoxPreference) findPreference("read_only");
		strictReadOnlyPref = (CheckBoxPreference) findPreference("strict_read_only");
		conflictPolicyPref = (ListPreference) findPreference("conflict_policy");
		syncAutoPref = (CheckBoxPreference) findPreference("sync_auto");
		preemptiveAuthPref = (CheckBoxPreference) findPreference("use_preemptive_authentication");

		syncIntervalPref = (ListPreference) findPreference("syncinterval");
		syncOver4gPref = (CheckBoxPreference) findPreference("sync_over_4G");
		syncOver3gPref = (CheckBoxPreference) findPreference("sync_over_3G");
		syncOverCdmaPref = (CheckBoxPreference) findPreference("sync_over_CDMA");
		syncOverGprsPref = (CheckBoxPreference) findPreference("sync_over_GPRS");
		syncOverEdgePref = (CheckBoxPreference) findPreference("sync_over_EDGE");
		syncOverWlanPref = (CheckBoxPreference) findPreference("sync_over_WLAN");
		syncOverBtPref = (CheckBoxPreference) findPreference("sync_over_BT");
		syncOverLanPref = (CheckBoxPreference) findPreference("sync_over_LAN");
		syncOverWimaxPref = (CheckBoxPreference) findPreference("sync_over_WIMAX");
		syncOverOtherPref = (CheckBoxPreference) findPreference("sync_over_other");

		backgroundDataPref = (ListPreference) findPreference("backgrounddata");
		groupTypePref = (ListPreference) findPreference("new_group_group_type");
		socketTimeoutPref = (EditTextPreference) findPreference("socket_timeout");
		proxyTypePref = (ListPreference) findPreference("proxy_type");
		httpProxyHostPref = (EditTextPreference) findPreference("http_proxy_host");
		enablePushPref = (CheckBoxPreference) findPreference("enable_push");

		syncImPref = (CheckBoxPreference) findPreference("sync_im");
		syncPhoneticNamesPref = (CheckBoxPreference) findPreference("sync_phonetic_names");
		syncRelationsPref = (CheckBoxPreference) findPreference("sync_relations");

		paranoidTlsPref = (CheckBoxPreference) findPreference("paranoid_tls");

		// Without an account extra the screen keeps its layout defaults, and onDestroy saves
		// nothing.
		account = getIntent().getParcelableExtra("account");
		if (account != null)
		{
			setTitle(getString(CardDavPreferences.accountSettingsTitle) + " " + account.name);
		}

		if (account != null)
		{
			if (readOnlyPref != null)
			{
				// Boolean.parseBoolean returns false for a missing key or any text other than
				// true, so unset flags show unchecked.
				readOnlyPref.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "RO")));
			}

			if (socketTimeoutPref != null)
			{
				String socketTimeout = accountManager.getUserData(account, "socket_timeout");
				// An empty or missing timeout falls back to the default string resource.
				socketTimeoutPref.setText(TextUtils.isEmpty(socketTimeout) ? getString(CardDavPreferences.defaultSocketTimeout) : socketTimeout);
			}

			if (httpProxyHostPref != null)
			{
				httpProxyHostPref.setText(accountManager.getUserData(account, "http_proxy_host"));
				// The proxy type is loaded only when the proxy host preference exists.
				setListPreference(proxyTypePref, "proxy_type", CardDavPreferences.defaultProxyType);
			}

			if (strictReadOnlyPref != null)
			{
				strictReadOnlyPref.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "SRO")));
			}

			if (preemptiveAuthPref != null)
			{
				preemptiveAuthPref.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH")));
			}

			if (syncImPref != null)
			{
				syncImPref.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "sync_im")));
			}

			if (syncPhoneticNamesPref != null)
			{
				syncPhoneticNamesPref.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "sync_phonetic_names")));
			}

			if (syncRelationsPref != null)
			{
				syncRelationsPref.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "sync_relations")));
			}

			if (paranoidTlsPref != null)
			{
				paranoidTlsPref.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls")));
			}

			String userConflictPolicy = accountManager.getUserData(account, "CONFLICTPOLICY");

			if (conflictPolicyPref != null)
			{
				// Unknown or missing policies fall back to the default, as in setListPreference.
				if (conflictPolicyPref.findIndexOfValue(userConflictPolicy) >= 0)
				{
					conflictPolicyPref.setValue(userConflictPolicy);
				}
				else
				{
					conflictPolicyPref.setValue(getString(CardDavPreferences.defaultConflictPolicy));
				}
			}

			String groupTypeUri = accountManager.getUserData(account, "group_type");

			if (groupTypePref != null)
			{
				// With no stored group type the preference is disabled, and onDestroy then leaves
				// the key untouched.
				if (groupTypeUri == null)
				{
					groupTypePref.setEnabled(false);
				}
				else if (groupTypePref.findIndexOfValue(groupTypeUri) >= 0)
				{
					groupTypePref.setValue(groupTypeUri);
				}
				else
				{
					groupTypePref.setValue(getString(CardDavPreferences.defaultGroupType));
				}
			}

			if (enablePushPref != null)
			{
				enablePushPref.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "enable_push")));
			}

			if (syncAutoPref != null)
			{
				syncAutoPref.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "PERIODICSYNC")));
			}

			if (backgroundDataPref != null)
			{
				setListPreference(backgroundDataPref, "HONOURBACKGROUNDDATA", CardDavPreferences.defaultBackgroundData);
			}

			if (syncOver4gPref != null)
			{
				// Default is all bits (-1), as in the sync, used when DATASERVICES is missing or not
				// a number.
				int dataServices = 0xffffffff;

				try
				{
					// Integer.parseInt throws NumberFormatException for a null or non-numeric
					// value, which keeps the all-bits default.
					dataServices = Integer.parseInt(this.accountManager.getUserData(this.account, "DATASERVICES"));
				}
				catch (NumberFormatException e)
				{
					// data service set not found, assume all set
				}

				// Each network type owns one bit: 3G 0x01, CDMA 0x02, GPRS 0x04, WLAN 0x08, EDGE
				// 0x10, 4G 0x20, BT 0x40, LAN 0x80, WIMAX 0x100 and other the sign bit. With the
				// default -1, every box is checked.
				syncOver4gPref.setChecked((dataServices & 0x20) == 0x20);
				syncOver3gPref.setChecked((dataServices & 0x01) == 0x01);
				syncOverCdmaPref.setChecked((dataServices & 0x02) == 0x02);
				syncOverGprsPref.setChecked((dataServices & 0x04) == 0x04);
				syncOverEdgePref.setChecked((dataServices & 0x10) == 0x10);
				syncOverWlanPref.setChecked((dataServices & 0x08) == 0x08);
				syncOverBtPref.setChecked((dataServices & 0x40) == 0x40);
				syncOverLanPref.setChecked((dataServices & 0x80) == 0x80);
				syncOverWimaxPref.setChecked((dataServices & 0x100) == 0x100);
				// The sign bit is compared against Integer.MIN_VALUE, which is 0x80000000 read as
				// an int.
				syncOverOtherPref.setChecked((dataServices & 0x80000000) == Integer.MIN_VALUE);
			}

			// The sync interval is loaded only on platform versions above ECLAIR_MR1.
			if (syncIntervalPref != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			{
				syncIntervalPref.setValue(accountManager.getUserData(account, "SYNCINTERVAL"));
			}
		}

		// The push option is removed when the build flag string is not true and the push_prefs
		// file has no enable_push flag set. Clearing the field then keeps onDestroy from writing
		// enable_push.
		if (enablePushPref != null && !Boolean.parseBoolean(getString(CardDavPreferences.pushEnabled)) && !getSharedPreferences("push_prefs", MODE_PRIVATE).getBoolean("enable_push", false))
		{
			PreferenceScreen screen = (PreferenceScreen) findPreference("advanced_options");

			if (screen != null)
			{
				screen.removePreference(enablePushPref);
				enablePushPref = null;
			}
		}

		if (readOnlyPref != null)
			readOnlyPref.setOnPreferenceChangeListener(preferenceChangeListener);

		if (httpProxyHostPref != null)
		{
			httpProxyHostPref.setOnPreferenceChangeListener(preferenceChangeListener);
			// Summaries show the current value: the text for edit fields and the label of the
			// selected entry for lists.
			httpProxyHostPref.setSummary(httpProxyHostPref.getText());
		}

		if (proxyTypePref != null)
		{
			proxyTypePref.setOnPreferenceChangeListener(preferenceChangeListener);
			proxyTypePref.setSummary(proxyTypePref.getEntry());
		}

		if (socketTimeoutPref != null)
		{
			socketTimeoutPref.setOnPreferenceChangeListener(preferenceChangeListener);
			socketTimeoutPref.setSummary(socketTimeoutPref.getText());
		}

		if (conflictPolicyPref != null)
		{
			conflictPolicyPref.setOnPreferenceChangeListener(preferenceChangeListener);
			conflictPolicyPref.setSummary(conflictPolicyPref.getEntry());
			// The conflict policy can be changed only while the account is not marked read-only.
			conflictPolicyPref.setEnabled(!readOnlyPref.isChecked());
		}

		if (syncIntervalPref != null)
		{
			syncIntervalPref.setOnPreferenceChangeListener(preferenceChangeListener);
			syncIntervalPref.setSummary(syncIntervalPref.getEntry());
		}

		if (groupTypePref != null)
		{
			groupTypePref.setOnPreferenceChangeListener(preferenceChangeListener);
			groupTypePref.setSummary(groupTypePref.getEntry());
		}

		if (backgroundDataPref != null)
		{
			backgroundDataPref.setOnPreferenceChangeListener(preferenceChangeListener);
			backgroundDataPref.setSummary(backgroundDataPref.getEntry());
		}
	}

	@Override
	public void onDestroy()
	{
		// Values are saved when the activity is destroyed. Only the preferences with the change
		// listener react earlier.
		if (account != null)
		{
			if (readOnlyPref != null)
			{
				accountManager.setUserData(account, "RO", String.valueOf(readOnlyPref.isChecked()));
			}

			if (socketTimeoutPref != null)
			{
				accountManager.setUserData(account, "socket_timeout", socketTimeoutPref.getText());
			}

			if (httpProxyHostPref != null)
			{
				accountManager.setUserData(account, "http_proxy_host", httpProxyHostPref.getText());
			}

			if (proxyTypePref != null)
			{
				accountManager.setUserData(account, "proxy_type", proxyTypePref.getValue());
			}

			if (strictReadOnlyPref != null)
			{
				accountManager.setUserData(account, "SRO", String.valueOf(strictReadOnlyPref.isChecked()));
			}

			if (preemptiveAuthPref != null)
			{
				accountManager.setUserData(account, "PREEMPTIVEAUTH", String.valueOf(preemptiveAuthPref.isChecked()));
			}

			if (conflictPolicyPref != null)
			{
				accountManager.setUserData(account, "CONFLICTPOLICY", conflictPolicyPref.getValue());
			}

			// A disabled group type preference is skipped, so a missing group_type key stays
			// missing.
			if (groupTypePref != null && groupTypePref.isEnabled())
			{
				accountManager.setUserData(account, "group_type", groupTypePref.getValue());
			}

			if (syncAutoPref != null)
			{
				accountManager.setUserData(account, "PERIODICSYNC", String.valueOf(syncAutoPref.isChecked()));
			}

			if (syncImPref != null)
			{
				accountManager.setUserData(account, "sync_im", String.valueOf(syncImPref.isChecked()));
			}

			if (syncPhoneticNamesPref != null)
			{
				accountManager.setUserData(account, "sync_phonetic_names", String.valueOf(syncPhoneticNamesPref.isChecked()));
			}

			if (syncRelationsPref != null)
			{
				accountManager.setUserData(account, "sync_relations", String.valueOf(syncRelationsPref.isChecked()));
			}

			if (syncOver4gPref != null)
			{
				// The mask is rebuilt from the boxes. Every bit is distinct, so adding equals OR:
				// 4G and WLAN give 0x20 + 0x08 = 40, and adding other as Integer.MIN_VALUE makes
				// the stored value negative.
				int dataServices = 0;

				dataServices += syncOver4gPref.isChecked() ? 0x20 : 0;
				dataServices += syncOver3gPref.isChecked() ? 0x01 : 0;
				dataServices += syncOverCdmaPref.isChecked() ? 0x02 : 0;
				dataServices += syncOverGprsPref.isChecked() ? 0x04 : 0;
				dataServices += syncOverEdgePref.isChecked() ? 0x10 : 0;
				dataServices += syncOverWlanPref.isChecked() ? 0x08 : 0;
				dataServices += syncOverBtPref.isChecked() ? 0x40 : 0;
				dataServices += syncOverLanPref.isChecked() ? 0x80 : 0;

				dataServices += syncOverWimaxPref.isChecked() ? 0x100 : 0;
				dataServices += syncOverOtherPref.isChecked() ? Integer.MIN_VALUE : 0;

				// Stored as a decimal string, the form that onCreate parses back.
				accountManager.setUserData(account, "DATASERVICES", String.valueOf(dataServices));
			}

			if (enablePushPref != null)
			{
				accountManager.setUserData(account, "enable_push", Boolean.toString(enablePushPref.isChecked()));
			}

			if (backgroundDataPref != null)
			{
				accountManager.setUserData(account, "HONOURBACKGROUNDDATA", backgroundDataPref.getValue());
			}

			// The interval is written, and the periodic sync rescheduled, only when the selected
			// value differs from the stored one.
			if (syncIntervalPref != null && syncIntervalPref.getValue() != null && !this.syncIntervalPref.getValue().equals(accountManager.getUserData(account, "SYNCINTERVAL")))
			{
				accountManager.setUserData(account, "SYNCINTERVAL", this.syncIntervalPref.getValue());
				// The selected list value is a decimal number that is parsed to long for
				// scheduling.
				org.dmfs.syncadapter.PeriodicSync.schedule(account, Long.parseLong(this.syncIntervalPref.getValue()), new Bundle());
			}

			if (paranoidTlsPref != null)
			{
				accountManager.setUserData(account, "paranoid_tls", String.valueOf(paranoidTlsPref.isChecked()));
			}
		}

		super.onDestroy();
	}
}
