package org.dmfs.carddav.authorityservices;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;


/**
 * The service that answers <code>org.dmfs.action.SETTINGS_MANAGER</code> for the URI of an address book with an {@link AddressbookSyncAdapter}, the
 * settings binder of that address book.
 */
public final class AddressbookSettingsService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return new AddressbookSyncAdapter(this, intent.getData());
	}
}
