package org.dmfs.carddav.authorityservices;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;


/**
 * The service that answers <code>org.dmfs.action.SETTINGS_MANAGER</code>: for the URI of an address book with an {@link AddressbookSyncAdapter}, the
 * settings binder of that address book, for the URI of the authority (<code>content://&lt;authority></code>) with an {@link AddressbookLoader}, the
 * loader of an account's address-book list.
 */
public final class AddressbookSettingsService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		Uri uri = intent.getData();
		if (TextUtils.isEmpty(uri.getPath()))
		{
			return new AddressbookLoader(this, uri.getAuthority());
		}
		return new AddressbookSyncAdapter(this, uri);
	}
}
