package org.dmfs.android.authorityservices;

import java.util.List;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;


/**
 * Finds the service that serves an action for the authority of a content URI.
 */
public final class AuthorityService
{
	/**
	 * Returns an explicit intent for the service of this package that answers the action for the given URI, or <code>null</code> if there is none.
	 */
	public static Intent getServiceIntent(Context context, String action, Uri uri)
	{
		Intent intent = new Intent(action);
		intent.setDataAndType(uri, context.getContentResolver().getType(uri));
		intent.setPackage(context.getPackageName());
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
		if (services == null || services.isEmpty())
		{
			return null;
		}
		intent.setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
		return intent;
	}
}
