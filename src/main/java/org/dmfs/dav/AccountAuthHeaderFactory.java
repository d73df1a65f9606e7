package org.dmfs.dav;

import org.dmfs.text.tokens.TokenResolver;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

/**
 * Resolves the tokens of the user agent: {@code {version}} is the app's version name, {@code {android}} the Android release.
 */
public final class AccountAuthHeaderFactory implements TokenResolver
{
	private final Context context;


	public AccountAuthHeaderFactory(Context context)
	{
		this.context = context;
	}


	@Override
	public String resolve(String token)
	{
		if ("version".equals(token))
		{
			try
			{
				return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			}
			catch (NameNotFoundException e)
			{
				return null;
			}
		}
		if ("android".equals(token))
		{
			return Build.VERSION.RELEASE;
		}
		return null;
	}
}
