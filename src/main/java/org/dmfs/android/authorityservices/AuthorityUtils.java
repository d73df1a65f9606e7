package org.dmfs.android.authorityservices;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;


/**
 * Helpers for content authorities.
 */
final class AuthorityUtils
{
	/**
	 * Returns the label of the provider of the authority, the authority itself if there is no such provider.
	 */
	static CharSequence getLabel(Context context, String authority)
	{
		PackageManager packageManager = context.getPackageManager();
		ProviderInfo provider = packageManager.resolveContentProvider(authority, 0);
		return provider == null ? authority : provider.loadLabel(packageManager);
	}
}
