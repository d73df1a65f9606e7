package org.dmfs.android.contactutils.service;

import android.accounts.Account;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.android.contactutils.broadcast.CopyProgressBroadcastManager;
import org.dmfs.android.contactutils.data.ContactCopyHelper;
import org.dmfs.android.contactutils.gui.CopyNotificationManager;
import org.dmfs.logging.Logger;


/**
 * Copies raw contacts of source accounts with their data into a destination account, one contact per step on a worker thread. Each copy first
 * becomes a pending record in {@link ContactCopyHelper}, so stopping the service leaves the rest pending and any later start (the sync's
 * SYNC_COMPLETE, a reboot) resumes them. Copies that wait for the destination's sync start when the account is reported synced.
 * <p>
 * Progress goes out as local broadcasts and, while no progress screen is registered, as a notification.
 */
public class CopyWorkerService extends Service implements Handler.Callback
{
	private static final String TAG = "CopyWorkerService";

	private static final int MSG_COPY_NEXT = 1;

	private static final String[] DATA_PROJECTION = new String[] { Data.MIMETYPE, Data.IS_PRIMARY, Data.IS_SUPER_PRIMARY, Data.DATA1, Data.DATA2,
		Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11, Data.DATA12, Data.DATA13,
		Data.DATA14, Data.DATA15 };

	private HandlerThread mWorkerThread;
	Handler mHandler;

	/**
	 * Used on the worker thread only.
	 */
	private ContactCopyHelper mHelper;
	private CopyProgressBroadcastManager mProgressBroadcastManager;
	private CopyNotificationManager mNotificationManager;

	private volatile boolean mShowNotification = true;
	private volatile int mLastStartId;

	/**
	 * Whether a copy run is under way (worker thread), and the contacts it copied so far.
	 */
	private boolean mRunning;
	private int mCopied;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					onLocalBroadcast(intent);
				}
			});
		}
	};


	@Override
	public void onCreate()
	{
		super.onCreate();
		mProgressBroadcastManager = new CopyProgressBroadcastManager(this);
		mNotificationManager = new CopyNotificationManager(this);
		mHelper = new ContactCopyHelper(this);

		mWorkerThread = new HandlerThread(TAG);
		mWorkerThread.start();
		mHandler = new Handler(mWorkerThread.getLooper(), this);
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				mHelper.open();
			}
		});

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		localBroadcastManager.registerReceiver(mReceiver, new IntentFilter("contact_copy_worker_service_broadcast"));
		localBroadcastManager.registerReceiver(mReceiver, new IntentFilter("cancel_pending_records"));
		localBroadcastManager.registerReceiver(mReceiver, new IntentFilter("account_synced"));
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		mLastStartId = startId;
		handle(intent);
		return START_STICKY;
	}


	/**
	 * The progress screen binds with the copy intent itself, which is handled like a start.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		handle(intent);
		return new Binder();
	}


	/**
	 * Later progress screens bind with their copy intents again.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}


	@Override
	public void onRebind(Intent intent)
	{
		handle(intent);
	}


	@Override
	public void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		// the contact being copied is finished, the rest stays pending
		mHandler.removeCallbacksAndMessages(null);
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				mHelper.close();
			}
		});
		mWorkerThread.quitSafely();
		super.onDestroy();
	}


	private void handle(final Intent intent)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (intent != null && intent.hasExtra("extra_show_notification"))
				{
					mShowNotification = intent.getBooleanExtra("extra_show_notification", true);
				}
				if (intent != null && "insert_records".equals(intent.getAction()))
				{
					insertRecords(intent);
					mRunning |= mHelper.countPendingContacts(true, true) == 0;
				}
				copyNext();
			}
		});
	}


	private void onLocalBroadcast(Intent intent)
	{
		String action = intent.getAction();
		if ("account_synced".equals(action))
		{
			Account account = intent.getParcelableExtra("account");
			if (account != null)
			{
				mHelper.setSynced(account);
				copyNext();
			}
		}
		else if ("cancel_pending_records".equals(action))
		{
			mHelper.removeWaitingRecords();
			mNotificationManager.cancelNotification();
			mRunning = false;
			copyNext();
		}
		else if (intent.getBooleanExtra("extra_register", false))
		{
			// a progress screen shows the progress
			mShowNotification = false;
			mNotificationManager.cancelNotification();
		}
		else if (intent.getBooleanExtra("extra_unregister", false))
		{
			mShowNotification = true;
			if (mHelper.countPendingContacts(false, false) == 0 && mHelper.countPendingContacts(true, true) > 0)
			{
				mNotificationManager.showIndeterminateNotification();
			}
		}
	}


	/**
	 * Adds a pending record for each raw contact of the source accounts.
	 */
	private void insertRecords(Intent intent)
	{
		Account destination = intent.getParcelableExtra("destination_account");
		Parcelable[] sources = intent.getParcelableArrayExtra("source_accounts");
		if (destination == null || sources == null)
		{
			return;
		}
		boolean waitForSync = intent.getBooleanExtra("initial_sync", false);
		boolean mergeSource = intent.getBooleanExtra("merge_source_raw_contacts", false);
		boolean mergeDestination = intent.getBooleanExtra("should_merge_destination", false);
		boolean overridePhotos = intent.getBooleanExtra("shoul_override_photos", false);

		for (Parcelable source : sources)
		{
			Account account = (Account) source;
			Cursor cursor = getContentResolver().query(
				RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
					.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).build(), new String[] { RawContacts._ID },
				RawContacts.DELETED + "=0", null, null);
			try
			{
				while (cursor.moveToNext())
				{
					mHelper.addRecord(cursor.getLong(0), destination, waitForSync, mergeSource, mergeDestination, overridePhotos);
				}
			}
			finally
			{
				cursor.close();
			}
		}
	}


	/**
	 * Schedules the next copy step unless one is scheduled already.
	 */
	private void copyNext()
	{
		if (!mHandler.hasMessages(MSG_COPY_NEXT))
		{
			mHandler.sendEmptyMessage(MSG_COPY_NEXT);
		}
	}


	@Override
	public boolean handleMessage(Message msg)
	{
		ContentValues record = mHelper.nextRecord();
		if (record != null)
		{
			mRunning = true;
			copy(record);
			mCopied++;
			int total = mCopied + mHelper.countPendingContacts(false, false);
			mProgressBroadcastManager.sendProgressBroadcast(total, mCopied);
			if (mShowNotification)
			{
				mNotificationManager.updateProgressNotification(total, mCopied);
			}
			copyNext();
			return true;
		}

		if (mRunning)
		{
			mRunning = false;
			mCopied = 0;
			mProgressBroadcastManager.sendCompleteBroadcast();
			if (mShowNotification)
			{
				mNotificationManager.showCompleteNotification();
			}
		}

		if (mHelper.countPendingContacts(true, true) > 0)
		{
			mProgressBroadcastManager.sendWaitingBroadcast();
			if (mShowNotification)
			{
				mNotificationManager.showIndeterminateNotification();
			}
		}
		else
		{
			stopSelf(mLastStartId);
		}
		return true;
	}


	/**
	 * Copies the raw contact of the record into the destination account and drops the record. With merging on, the contact goes into the
	 * destination's raw contact of the same (aggregated) contact, if any, and the source's other pending raw contacts of that contact go with it.
	 */
	private void copy(ContentValues record)
	{
		long rawContactId = record.getAsLong(ContactCopyHelper.RAW_CONTACT_ID);
		Account destination = new Account(record.getAsString(ContactCopyHelper.ACCOUNT_NAME), record.getAsString(ContactCopyHelper.ACCOUNT_TYPE));
		boolean overridePhotos = record.getAsInteger(ContactCopyHelper.OVERRIDE_PHOTOS) != 0;
		ContentResolver resolver = getContentResolver();

		ArrayList<Long> sources = new ArrayList<Long>();
		sources.add(rawContactId);
		long target = -1;

		Cursor cursor = resolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId), new String[] { RawContacts.CONTACT_ID }, null, null, null);
		Long contactId = null;
		try
		{
			if (!cursor.moveToFirst())
			{
				// the source is gone
				mHelper.removeRecord(rawContactId, destination);
				return;
			}
			contactId = cursor.isNull(0) ? null : cursor.getLong(0);
		}
		finally
		{
			cursor.close();
		}

		if (contactId != null)
		{
			cursor = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE },
				RawContacts.CONTACT_ID + "=? AND " + RawContacts.DELETED + "=0 AND " + RawContacts._ID + "!=?", new String[] { contactId.toString(),
					Long.toString(rawContactId) }, RawContacts._ID);
			try
			{
				while (cursor.moveToNext())
				{
					if (destination.name.equals(cursor.getString(1)) && destination.type.equals(cursor.getString(2)))
					{
						if (target < 0 && record.getAsInteger(ContactCopyHelper.MERGE_DESTINATION) != 0)
						{
							target = cursor.getLong(0);
						}
					}
					else if (record.getAsInteger(ContactCopyHelper.MERGE_SOURCE) != 0 && mHelper.removeRecord(cursor.getLong(0), destination))
					{
						sources.add(cursor.getLong(0));
					}
				}
			}
			finally
			{
				cursor.close();
			}
		}

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// the rows the target has, by key
		Set<String> present = new HashSet<String>();
		if (target < 0)
		{
			operations.add(ContentProviderOperation
				.newInsert(
					RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, destination.name)
						.appendQueryParameter(RawContacts.ACCOUNT_TYPE, destination.type).build())
				.withValue(RawContacts.ACCOUNT_NAME, destination.name).withValue(RawContacts.ACCOUNT_TYPE, destination.type).build());
		}
		else
		{
			cursor = resolver.query(Data.CONTENT_URI, new String[] { Data.MIMETYPE, Data.DATA1 }, Data.RAW_CONTACT_ID + "=?",
				new String[] { Long.toString(target) }, null);
			try
			{
				while (cursor.moveToNext())
				{
					present.add(key(cursor.getString(0), cursor.getString(1)));
				}
			}
			finally
			{
				cursor.close();
			}
			if (overridePhotos && present.contains(Photo.CONTENT_ITEM_TYPE))
			{
				operations.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
					.withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", new String[] { Long.toString(target), Photo.CONTENT_ITEM_TYPE })
					.build());
				present.remove(Photo.CONTENT_ITEM_TYPE);
			}
		}

		for (Long source : sources)
		{
			cursor = resolver.query(Data.CONTENT_URI, DATA_PROJECTION, Data.RAW_CONTACT_ID + "=?", new String[] { source.toString() }, null);
			try
			{
				while (cursor.moveToNext())
				{
					// group rows name groups of the source account
					if (GroupMembership.CONTENT_ITEM_TYPE.equals(cursor.getString(0)) || !present.add(key(cursor.getString(0), cursor.getString(3))))
					{
						continue;
					}
					ContentValues values = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(cursor, values);
					ContentProviderOperation.Builder insert = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValues(values);
					if (target < 0)
					{
						insert.withValueBackReference(Data.RAW_CONTACT_ID, 0);
					}
					else
					{
						insert.withValue(Data.RAW_CONTACT_ID, target);
					}
					operations.add(insert.build());
				}
			}
			finally
			{
				cursor.close();
			}
		}

		try
		{
			resolver.applyBatch(ContactsContract.AUTHORITY, operations);
			Logger.d(TAG, "copied raw contact " + rawContactId + (target < 0 ? "" : " into " + target));
		}
		catch (Exception e)
		{
			// the record is dropped all the same, so one broken contact doesn't stop the copy
			Logger.e2(TAG, "could not copy raw contact " + rawContactId, e);
		}
		mHelper.removeRecord(rawContactId, destination);
	}


	/**
	 * A row of the target is not added twice: a contact has one name and one photo, and other rows are equal if their type and value are.
	 */
	private static String key(String mimeType, String data1)
	{
		return StructuredName.CONTENT_ITEM_TYPE.equals(mimeType) || Photo.CONTENT_ITEM_TYPE.equals(mimeType) ? mimeType : mimeType + "\n" + data1;
	}
}
