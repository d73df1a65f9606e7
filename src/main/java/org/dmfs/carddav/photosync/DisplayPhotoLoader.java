/*
 * Reads full-size contact photos from the contacts provider's display-photo store and reports the
 * largest photo dimension the provider accepts. One process-wide instance is created by
 * initInstance and fetched by getInstance, so initInstance must run first. The constructor queries
 * the maximum dimension once. loadPhoto opens a photo file by id and reads it into memory, and
 * digestPhoto hashes those bytes into a hex string. Below API level 14 the store is never queried:
 * the size is fixed at 128 and both loaders return null.
 */
package org.dmfs.carddav.photosync;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dmfs.utils.StringUtils;

/**
 * Singleton to handle loading of full-size contact photos from DisplayPhotos
 */
public final class DisplayPhotoLoader
{
	private final static int DEFAULT_MAX_DIMENSIONS = 128;


	private static DisplayPhotoLoader sInstance;


	public static synchronized void initInstance(Context context)
	{
		// Repeated calls keep the first instance and ignore any later context.
		if (sInstance == null)
		{
			sInstance = new DisplayPhotoLoader(context);
		}
	}


	public static DisplayPhotoLoader getInstance()
	{
		if (sInstance == null)
		{
			throw new IllegalStateException("DisplayPhotoLoader not initialized!");
		}
		return sInstance;
	}

	private Context mContext;
	private int mMaxPhotoSize;


	@TargetApi(14)
	private DisplayPhotoLoader(Context context)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			mMaxPhotoSize = DEFAULT_MAX_DIMENSIONS;
		}
		else
		{

			mContext = context;
			// This is the fallback if the query returns no cursor, has no row or throws, since the
			// empty catch below leaves the value in place.
			mMaxPhotoSize = 256;
			Cursor query = null;
			try
			{
				query = mContext.getContentResolver().query(ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI,
					new String[] { ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM }, null, null, null);
				if (query != null)
				{
					query.moveToFirst();
					mMaxPhotoSize = query.getInt(0);
				}

			}
			catch (Exception e)
			{
			}
			finally
			{
				if (query != null)
				{
					query.close();
				}
			}
		}
	}


	public int getMaxPhotoSize()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? DEFAULT_MAX_DIMENSIONS : mMaxPhotoSize;
	}


	@TargetApi(14)
	public byte[] loadPhoto(long photoFileId)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			return null;
		}
		Uri displayPhotoUri = ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, photoFileId);
		AssetFileDescriptor fd = null;
		try
		{
			fd = mContext.getContentResolver().openAssetFileDescriptor(displayPhotoUri, "r");
			InputStream s = fd.createInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream(65536);
			byte[] buffer = new byte[65536];
			// read returns -1 at end of stream, which ends the loop. Each pass appends at most 64
			// KiB, so a 150 KiB photo needs at least three data reads plus the final one.
			for (int length = 0; (length = s.read(buffer, 0, buffer.length)) >= 0;)
			{
				out.write(buffer, 0, length);
			}
			out.flush();
			out.close();
			s.close();
			return out.toByteArray();
		}
		catch (IOException e)
		{
			// On a read failure the descriptor is closed here and null is returned, just as below
			// API level 14.
			if (fd != null)
			{
				try
				{
					fd.close();
				}
				catch (IOException e2)
				{
				}
			}
			return null;
		}

	}


	public String digestPhoto(String digest, long photoFileId)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			return null;
		}

		byte[] photoData = loadPhoto(photoFileId);

		return photoData == null ? null : StringUtils.byteArrayToHex("", StringUtils.digestByteArray(digest, photoData));

	}
}
