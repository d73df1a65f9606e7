package org.dmfs.appOnSdWarning;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.dmfs.bugNotifications.BugNotification;
import org.dmfs.carddav.lib.R;


/**
 * Warns when the app is installed on external storage: Android drops the sync adapters and authenticators of such apps whenever the storage is
 * unmounted.
 */
public final class AppOnSdWarning
{
	public static void check(Context context)
	{
		if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)
		{
			new BugNotification(context).setTitle(R.string.app_on_sd_title).setTicker(R.string.app_on_sd_title).setSummary(R.string.app_on_sd_title)
				.setMessage(context.getString(R.string.app_on_sd_message)).setAppName(R.string.appName).setUserVisible(true).setReportable(false)
				.setTag("APP_ON_SD").show();
		}
	}
}
