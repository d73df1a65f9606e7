/*
 * Hands the settings service's binder to the activity. On connect it stores the binder as a
 * SettingsBinder and starts loading with the activity as listener; on disconnect it clears the
 * binder.
 */
package org.dmfs.android.authorityservices;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SettingsServiceConnection implements ServiceConnection
{
	final DavEntitySettingsActivity outer;

	SettingsServiceConnection(DavEntitySettingsActivity outer)
	{
		this.outer = outer;
	}

	@Override
	public final void onServiceConnected(ComponentName className,
			IBinder service)
	{
		outer.settingsBinder = ((SettingsBinder) service);

		outer.settingsBinder.startLoading(outer);

		outer.serviceBound = true;
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		outer.serviceBound = false;
		outer.settingsBinder = null;
	}
}
