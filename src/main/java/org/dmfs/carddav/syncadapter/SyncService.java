package org.dmfs.carddav.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;


/**
 * Hosts the {@link SyncAdapter} for the contacts of the CardDAV accounts (<code>android.content.SyncAdapter</code>, xml/syncadapter_contacts).
 */
public class SyncService extends Service
{
	private static SyncAdapter sSyncAdapter;


	@Override
	public void onCreate()
	{
		synchronized (SyncService.class)
		{
			if (sSyncAdapter == null)
			{
				sSyncAdapter = new SyncAdapter(getApplicationContext());
			}
		}
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return sSyncAdapter.getSyncAdapterBinder();
	}
}
