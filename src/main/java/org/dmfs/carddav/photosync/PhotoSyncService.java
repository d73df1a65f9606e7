package org.dmfs.carddav.photosync;

import android.accounts.Account;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.ContactsContract;

import org.dmfs.logging.Logger;

/**
 * A class that runs photo sync in background. This can be called when notified and it will take care of downloading pending photos and insert them into the
 * contacts db.
 * 
 */
public final class PhotoSyncService extends Service
{

	/**
	 * Starts the photo sync for given account if there are any pending photo downloads.
	 * 
	 * @param account
	 *            The Account to check.
	 * 
	 * @return <code>true</code> if some downloads are pending, <code>false</code> otherwise.
	 */
	public static boolean startSyncIfNeeded(Context context, Account account)
	{
		boolean started;
		if (hasPhotosToSync(context, account))
		{
			Intent intent = new Intent(context, PhotoSyncService.class);
			intent.putExtra("account", account);
			Logger.v("org.dmfs.carddav.photosync.PhotoSyncService", "photo sync necessary, calling serivce");
			context.startService(intent);
			started = true;
		}
		else
		{
			started = false;
		}
		return started;
	}


	/**
	 * Checks if there are any pending photo downloads.
	 * 
	 * @param context
	 *            A context.
	 * @param account
	 *            the account to check, photos might belong to other accounts of course.
	 * @return <code>true</code> if there are pending photo downloads, <code>false</code> otherwise.
	 */
	private static boolean hasPhotosToSync(Context context, Account account)
	{
		Cursor cursor = context.getContentResolver().query(
			ContactsContract.Data.CONTENT_URI,
			new String[] { ContactsContract.Data._ID },
			ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.Data.MIMETYPE
				+ "=? AND " + ContactsContract.Data.SYNC3 + "=1",
			new String[] { account.name, account.type, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null);
		boolean result = false;
		try
		{
			result = cursor != null && cursor.getCount() > 0;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return result;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		Logger.v("org.dmfs.carddav.photosync.PhotoSyncService", "photo sync service called");

		DisplayPhotoLoader.initInstance(getApplicationContext());

		if (intent != null)
		{
			Account account = intent.getParcelableExtra("account");
			Thread photoSyncThread = new PhotoSyncThread(this, this, account);
			photoSyncThread.start();
		}

		return Service.START_NOT_STICKY;
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
