package org.dmfs.dav;

import java.security.KeyStore;

import org.dmfs.logging.Logger;

import android.content.Context;

/**
 * Loads the device's trust store, the CA certificates of the system and those the user installed.
 */
public final class TrustStoreLoader
{
	/**
	 * The trust store or <code>null</code> to use the default trust store of the platform.
	 */
	public final KeyStore keyStore;


	public TrustStoreLoader(Context context)
	{
		KeyStore store = null;
		try
		{
			store = KeyStore.getInstance("AndroidCAStore");
			store.load(null, null);
		}
		catch (Exception e)
		{
			Logger.i("org.dmfs.dav.TrustStoreLoader", "no AndroidCAStore, using the default trust store");
			store = null;
		}
		keyStore = store;
	}
}
