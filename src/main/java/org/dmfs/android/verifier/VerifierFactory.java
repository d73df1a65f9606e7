package org.dmfs.android.verifier;

import android.content.Context;
import android.text.TextUtils;

import org.dmfs.carddav.lib.CardDavPreferences;

/**
 * Factory that instantiates a verifier.
 */
public final class VerifierFactory
{
	/**
	 * Instantiates the verifier whose class name is given in the resources.
	 * 
	 * @param context
	 *            the {@link Context} for reading the verifier class name.
	 * @return A {@link Verifier} instance or <code>null</code> if no verifier class has been configured.
	 * @throws RuntimeException
	 *             if the requested verifier could not be instantiated.
	 */
	public static Verifier createVerifier(Context context)
	{
		// A missing or empty name gives null. The class needs a public no-argument constructor and
		// must implement Verifier; any failure, including the cast, becomes a RuntimeException
		// naming the class.
		String verifierClass = context.getString(CardDavPreferences.verifierClassName);
		if (!TextUtils.isEmpty(verifierClass))
		{
			try
			{
				return (Verifier)Class.forName(verifierClass).newInstance();
			}
			catch (Exception e)
			{
				throw new RuntimeException("could not instantiate verifier '" + verifierClass + "'", e);
			}
		}
		return null;
	}
}
