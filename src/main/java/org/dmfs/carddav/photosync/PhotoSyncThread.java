/*
 * Downloads the pending photos of one contacts account on a background thread, shrinks them to the
 * display photo size and writes them back through the contacts provider as a sync adapter. run
 * first sets up file logging from preferences. It then resolves the master account, which holds
 * the server URL, credentials and TLS settings, checks that syncing is allowed and configures a
 * CardDavClient. Next it walks the rows flagged SYNC3 = 1, one id at a time, storing a scaled JPEG
 * for rows whose SYNC2 holds an http URL and an MD5 digest in SYNC1 where that is empty. Setting
 * SYNC3 to 0 is what takes a row out of the pending set.
 */
package org.dmfs.carddav.photosync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.AuthTokenSource;
import org.dmfs.android.authenticator.credentials.CredentialsProvider2;
import org.dmfs.android.provider.addressbooks.AddressbookContract;
import org.dmfs.bugNotifications.BugNotification;
import org.dmfs.carddav.lib.CardDavPreferences;
import org.dmfs.contacts.BatchOperations;
import org.dmfs.contacts.entity.PhotoEntity;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.TrustStoreLoader;
import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.logging.Logger;
import org.dmfs.util.CertificateParser;
import org.dmfs.utils.StringUtils;

/**
 * Thread that deals with the photo synchronization.
 */
final class PhotoSyncThread extends Thread
{
	private final Context context;

	final PhotoSyncService service;

	private final Account account;

	private final int maxPhotoSize;

	private final Uri contactsDataUri;


	public PhotoSyncThread(PhotoSyncService service, Context context, Account account)
	{
		super();
		this.service = service;
		this.context = context;
		this.account = account;
		// Read once at construction. Each downloaded photo is fitted into a square with this many
		// pixels per side.
		this.maxPhotoSize = DisplayPhotoLoader.getInstance().getMaxPhotoSize();
		// Every update goes through this URI. The account name and type, plus
		// CALLER_IS_SYNCADAPTER, tell the contacts provider that the change comes from this
		// account's sync adapter rather than being a local edit.
		this.contactsDataUri = ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
			.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type).appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
			.build();
	}


	private ContentProviderOperation buildDigestUpdate(long photoId, long rawContactId, byte[] data)
	{
		// The digest comes from DisplayPhotoLoader.digestPhoto for the second argument. Only when
		// that returns null is it computed over the given blob, and either way the update also
		// sets SYNC3 to 0.
		String digest = DisplayPhotoLoader.getInstance().digestPhoto("MD5", rawContactId);
		if (digest == null)
		{
			digest = StringUtils.byteArrayToHex("", StringUtils.digestByteArray("MD5", data));
		}

		ContentProviderOperation.Builder cpob = ContentProviderOperation.newUpdate(contactsDataUri);
		cpob.withSelection(Data._ID + "=" + photoId, null);
		cpob.withValue(Data.SYNC1, digest);
		cpob.withValue(Data.SYNC3, 0);

		Logger.v("org.dmfs.carddav.photosync.PhotoSyncService", "updating digest for " + photoId + ": " + digest);
		return cpob.build();
	}


	/**
	 * The master account of the address book whose account {@link #account} is, {@link #account} itself if it belongs to no address book.
	 */
	private Account masterAccount()
	{
		// Scans every address book row and returns the account in columns 0 and 1 of the first row
		// whose columns 2 and 3 match this account. A null cursor or no match falls back to the
		// account itself.
		Cursor cursor = context.getContentResolver().query(AddressbookContract.getContentUri(context.getString(CardDavPreferences.addressbooksAuthority)),
			new String[] { "account_name", "account_type", "_account_name", "_account_type" }, null, null, null);
		try
		{
			while (cursor != null && cursor.moveToNext())
			{
				if (account.name.equals(cursor.getString(2)) && account.type.equals(cursor.getString(3)))
				{
					return new Account(cursor.getString(0), cursor.getString(1));
				}
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return account;
	}


	@Override
	public void run()
	{
		SharedPreferences preferences = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
		// Keeps one fewer old log than file_log_count, clamped at 0: the default 6 keeps 5, and a
		// count of 0 or less keeps none.
		Logger.deleteOldLogs(context, Math.max(preferences.getInt("file_log_count", 6) - 1, 0));
		try
		{
			// a file log level of 8 means file logging is off
			int level = Integer.parseInt(preferences.getString("file_log_level", String.valueOf(8)));
			// Level 8 turns file logging off, and all old logs are then deleted instead of
			// starting a photosync log.
			if (level != 8)
			{
				Logger.startLogFile(context, "photosync");
				Logger.enableImmediateFlush();
			}
			else
			{
				Logger.deleteOldLogs(context, 0);
			}

			Logger.setFileLogLevel(level);
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		try
		{
			AccountManager mgr = AccountManager.get(context);
			// the photos are in the address book's account, the server settings and credentials in its master account
			Account master = masterAccount();

			String dataServices = mgr.getUserData(master, "DATASERVICES");
			// An empty or missing DATASERVICES value becomes -1. Other non-numeric text throws
			// NumberFormatException, which the Throwable handler reports as a bug notification.
			int dataServicesId = TextUtils.isEmpty(dataServices) ? -1 : Integer.parseInt(dataServices);
			Boolean.parseBoolean(mgr.getUserData(master, "PREEMPTIVEAUTH"));
			String honourBackground = mgr.getUserData(master, "HONOURBACKGROUNDDATA");

			// When sync is not allowed nothing is downloaded, and every row keeps SYNC3 = 1 for a
			// later run.
			if (org.dmfs.syncadapter.SyncAdapter.isSyncAllowed(context, dataServicesId, honourBackground))
			{
				String authTokenType = mgr.getUserData(master, "authtoken_type");
				// Accounts without a stored token type use "password:" as the AuthTokenSource id.
				if (authTokenType == null)
				{
					authTokenType = "password:";
				}
				CredentialsProvider2 credentialsProvider = AuthTokenSource.forId(context, authTokenType).getCredentialsProvider(context, master);
				String url = mgr.getUserData(master, "URL");

				CardDavClient davClient = new CardDavClient(url);
				// With this flag set, hostname checking is replaced by a verifier that accepts any
				// host name.
				if (Boolean.parseBoolean(mgr.getUserData(master, "no_hostname_verification")))
				{
					davClient.setHostnameVerifier(new AllowAllHostnameVerifier());
				}
				TrustStoreLoader trustStoreLoader = new TrustStoreLoader(context);
				davClient.setKeyStore(trustStoreLoader.keyStore);
				// Certificate trust combines the app's trust store, the paranoid_tls flag and an
				// extra trusted certificate parsed from CERT when one is stored.
				davClient.setSslVerification(Boolean.parseBoolean(mgr.getUserData(master, "paranoid_tls")));

				davClient.configureAuthenticator(credentialsProvider);

				String cert = mgr.getUserData(master, "CERT");
				if (cert != null)
				{
					davClient.addTrustedCertificate(CertificateParser.parse(cert));
				}

				// Operations are collected here and applied to the contacts authority on execute.
				// Execute runs for each row, so every photo is written before the next query.
				BatchOperations batchOperations = new BatchOperations(context.getContentResolver(), ContactsContract.AUTHORITY);

				// each pending row once, in the order of the ids: a row that can not be downloaded or decoded stays pending for the next photo sync
				long lastId = -1;
				// Each pass queries rows with an id above lastId, ordered by _ID, and handles only
				// the first. A failed row is therefore not retried in this run, and the loop ends
				// through the return once nothing is left. For example, with pending ids 4, 9 and
				// 12 the passes use lastId -1, 4, 9 and 12, and the last query is empty.
				while (true)
				{
					// Columns are: 0 _ID, 1 SYNC2 (checked for a URL), 2 SYNC4 (used as the clip
					// rectangle), 3 SYNC1 (the digest), 4 PHOTO_FILE_ID and 5 the PHOTO blob.
					Cursor cursor = context.getContentResolver().query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { Data._ID, Data.SYNC2, Data.SYNC4, Data.SYNC1, Photo.PHOTO_FILE_ID, Photo.PHOTO },
						ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND "
							+ ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.SYNC3 + "=1 AND " + Data._ID + ">?",
						new String[] { account.name, account.type, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, String.valueOf(lastId) }, Data._ID);
					try
					{
						// This return leaves run through the finally blocks, which close the
						// cursor and the log file.
						if (cursor == null || !cursor.moveToFirst())
						{
							return;
						}

						long idToSync = cursor.getLong(0);
						// lastId advances before any download, so a row that throws below is
						// skipped for the rest of this run.
						lastId = idToSync;
						ContentProviderOperation cpo = null;
						boolean photoDownloaded = false;
						// if we can, try to download the image.
						if ((cursor.getString(1) != null && cursor.getString(1).startsWith("http")))
						{
							long rowId = cursor.getLong(0);
							String clipRect = cursor.getString(2);
							byte[] photo = null;

							String id = cursor.getString(1);

							if (id != null && id.startsWith("http"))
							{
								// A URL stored with escaped colons, such as "https\://host/a.jpg",
								// has every backslash removed before it is downloaded.
								if (id.startsWith("http\\:") || id.startsWith("https\\:"))
								{
									Logger.i("org.dmfs.carddav.photosync.PhotoSyncService", "improperly quoted url found " + id);
									id = id.replace("\\", "");
								}

								Logger.v("org.dmfs.carddav.photosync.PhotoSyncService", "downloading photo from " + id);
								byte[] photo_tmp = null;
								try
								{
									// A DavException or IOException is only logged. photo_tmp
									// stays null, no operation is built and the row keeps SYNC3 =
									// 1.
									photo_tmp = davClient.fetchBytes(id);
								}
								catch (DavException e)
								{
									Logger.i("org.dmfs.carddav.photosync.PhotoSyncService", "could not download photo from " + id + ": " + e.getMessage());
								}
								catch (IOException e)
								{
									Logger.i("org.dmfs.carddav.photosync.PhotoSyncService", "could not download photo from " + id + ": " + e.getMessage());
								}

								// Bytes that cannot be decoded make ImageScaler throw
								// IllegalArgumentException. That is printed by the handler after
								// the loop body, and the row stays pending.
								if (photo_tmp != null)
								{
									// yes, decode the image
									ImageScaler imageScaler = new ImageScaler(photo_tmp);
									// crop the image
									PhotoEntity.applyClipRect(imageScaler, clipRect);
									// crop to square
									imageScaler.centerSquare();
									// scale down if necessary
									imageScaler.fitWithin(maxPhotoSize, maxPhotoSize);
									// On SDK 14 and later, the JPEG quality depends on the scaled
									// width: up to 256 px gives 97, below 1080 gives 90, otherwise
									// 85. Older versions use 95. For example, a 2000x1500 photo is
									// squared to 1500 and, with a maximum of 720, scaled by 0.48
									// to 720 px, which gets 90. If the image was neither cropped
									// nor scaled, the downloaded bytes are returned unchanged.
									photo_tmp = imageScaler.toJpeg(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? (imageScaler.getScaledWidth() <= 256 ? 97
										: ((imageScaler.getScaledWidth() < 1080 ? 90 : 85))) : 95);
									// create the update operation
									ContentProviderOperation.Builder cpob = ContentProviderOperation.newUpdate(contactsDataUri);
									cpob.withSelection(Data._ID + "=" + rowId, null);
									// photo is assigned here so that its length can be logged
									// after the block.
									cpob.withValue(Photo.PHOTO, photo = photo_tmp);
									// on SDK 14+ keep the row flagged, so the digest is added after the update
									cpob.withValue(Data.SYNC3, Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 1 : 0);
									// set the digest only if Photo.PHOTO_FILE_ID is not supported
									cpob.withValue(Data.SYNC1,
										Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "" : StringUtils.byteArrayToHex("", StringUtils.digestByteArray("MD5", photo)));
									cpo = cpob.build();
								}
							}

							if (photo != null)
							{
								Logger.v("org.dmfs.carddav.photosync.PhotoSyncService", "image length: " + photo.length);
							}

							if (cpo != null)
							{
								// Set only when an update was actually built, so the digest
								// re-query below runs only after a stored photo.
								photoDownloaded = true;
							}
						}
						// no photo to download, check if a digest update is in order
						else if (TextUtils.isEmpty(cursor.getString(3)))
						{
							// Rows without an http URL get only a digest update, and only when
							// SYNC1 is empty. A row with no URL but an existing digest gets no
							// operation and keeps SYNC3 = 1, though lastId moves past it.
							cpo = buildDigestUpdate(cursor.getLong(0), cursor.getLong(4), cursor.getBlob(5));
						}

						if (cpo != null)
						{
							batchOperations.addOperation(cpo);
						}

						// Runs before the re-query, so the row read back reflects what the
						// provider stored for the new photo, including its PHOTO_FILE_ID.
						batchOperations.execute();

						if (photoDownloaded)
						{
							// re-query the contact and add a digest update if necessary
							cursor.close();
							// Matches the row only while it still has SYNC3 = 1. Below SDK 14 the
							// update already set SYNC3 to 0 and stored the digest, so the cursor
							// is empty and nothing more happens.
							cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
								new String[] { Data._ID, Data.SYNC2, Data.SYNC4, Data.SYNC1, Photo.PHOTO_FILE_ID, Photo.PHOTO },
								Data._ID + "=" + idToSync + " AND " + ContactsContract.Data.SYNC3 + "=1", null, null);
							if (cursor != null && cursor.moveToFirst())
							{
								if (TextUtils.isEmpty(cursor.getString(3)))
								{
									cpo = buildDigestUpdate(cursor.getLong(0), cursor.getLong(4), cursor.getBlob(5));
									if (cpo != null)
									{
										batchOperations.addOperation(cpo);
									}
								}
							}

							// Applies the digest update, which also sets SYNC3 to 0 and completes
							// the row.
							batchOperations.execute();
						}
					}
					catch (IllegalStateException e)
					{
						// State and argument errors, including an image that cannot be decoded,
						// end only this row. The loop continues with the next id.
						e.printStackTrace();
					}
					catch (IllegalArgumentException e)
					{
						e.printStackTrace();
					}
					finally
					{
						if (cursor != null)
						{
							// Closes whichever cursor is current, including the one from the
							// re-query.
							cursor.close();
						}
					}
				}
			}
			else
			{
				Logger.i("org.dmfs.carddav.photosync.PhotoSyncService", "insufficient connectivity: not syncing photos of " + account.name);
			}
		}
		catch (AuthenticatorException e)
		{
			// Authentication failures end the sync after printing the trace, and the photos stay
			// pending.
			e.printStackTrace();
		}
		catch (DavAuthException e)
		{
			e.printStackTrace();
		}
		catch (Throwable e)
		{
			// Any other error ends the sync and is shown as a bug notification. It is rendered as
			// HTML when the message contains "</".
			BugNotification n = new BugNotification(context, e);

			boolean isHtml = e.getMessage() != null && e.getMessage().contains("</");

			n.setHtml(isHtml).show();

			Logger.v("org.dmfs.carddav.photosync.PhotoSyncService", " " + e.getMessage(), e);
		}
		finally
		{
			try
			{
				// Runs on every exit from the sync, including the return when no pending rows
				// remain.
				Logger.closeLogFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
