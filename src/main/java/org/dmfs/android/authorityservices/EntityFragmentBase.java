package org.dmfs.android.authorityservices;

import org.dmfs.android.retentionmagic.Fragment;


/**
 * A fragment that edits the settings of one entity, given by a {@link SettingsBinder}.
 */
public abstract class EntityFragmentBase extends Fragment
{
	/**
	 * Shows the values of the given settings and edits them.
	 */
	public abstract void bindSettings(SettingsBinder settings);
}
