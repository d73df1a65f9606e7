/*
 * Exercises CopyWorkerService with contacts held in ContactsProviderStandIn. Each test inserts raw
 * contacts with data rows for source accounts, starts the worker with an "insert_records" intent
 * either directly or through CopyAllContactsActivity and DisplayProgressActivity, drains the
 * worker's own handler looper and then the main looper, and compares the destination account's
 * contacts, the recorded local broadcasts and the notification text. The receiver registered in
 * setUp records every action in order and, for progress broadcasts, the pending and copied counts,
 * so the assertions can check both sequence and numbers. The cases cover merging, a copy stopped
 * midway and resumed after boot and a SYNC_COMPLETE broadcast, waiting for the destination's sync,
 * an empty source list, and a copy that a later sync uploads to a RadicaleServer.
 */
package org.dmfs.android.contactutils.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Scanner;

import org.dmfs.android.contactutils.data.ContactCopyHelper;
import org.dmfs.android.contactutils.gui.CopyAllContactsActivity;
import org.dmfs.android.contactutils.gui.DisplayProgressActivity;
import org.dmfs.carddav.sync.R;
import org.dmfs.dav.RadicaleServer;
import org.dmfs.run.SyncStart;
import org.dmfs.stubs.ContactsProviderStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;


/**
 * Contact copy on the contacts stand-in: from the copy screen through the progress screen to the worker, merging, cancelling and resuming on
 * the sync's SYNC_COMPLETE, an empty source selection, and the copy screen's default destination synced to radicale.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyWorkerServiceTest
{
	/**
	 * DESTINATION has the CardDAV account type and both sources share another type; setUp adds
	 * only DESTINATION and SOURCE to the AccountManager, while SOURCE2 only owns raw contacts in
	 * testMerge.
	 */
	private static final Account DESTINATION = new Account("alice@127.0.0.1", "org.dmfs.carddav.account");
	private static final Account SOURCE = new Account("bob@example.com", "com.example.contacts");
	private static final Account SOURCE2 = new Account("bob@example.net", "com.example.contacts");

	private Application mContext;
	/**
	 * One entry per progress broadcast as {pending, copied}, each -1 when its extra is missing.
	 */
	private final List<int[]> mProgress = new ArrayList<int[]>();
	/**
	 * Every received action in delivery order; JUnit creates a new test instance per test method,
	 * so each test starts with both lists empty.
	 */
	private final List<String> mBroadcasts = new ArrayList<String>();
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			mBroadcasts.add(intent.getAction());
			if ("contact_copy_progress_broadcast".equals(intent.getAction()))
			{
				mProgress.add(new int[] { intent.getIntExtra("pending_contacts", -1), intent.getIntExtra("copied_contacts", -1) });
			}
		}
	};


	@Before
	public void setUp()
	{
		mContext = RuntimeEnvironment.getApplication();
		// Registers the provider under the contacts authority, so every resolver call in the tests
		// on RawContacts and Data reaches it.
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		// Adds the accounts through the shadow, with no authenticator involved.
		shadowOf(AccountManager.get(mContext)).addAccount(DESTINATION);
		shadowOf(AccountManager.get(mContext)).addAccount(SOURCE);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
		// One receiver for three actions, so mBroadcasts interleaves them in the order they
		// arrive.
		for (String action : new String[] { "contact_copy_progress_broadcast", "contact_copy_complete", "contact_copy_waiting_broadcast" })
		{
			lbm.registerReceiver(mReceiver, new IntentFilter(action));
		}
	}


	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
	}


	/**
	 * Inserts a raw contact for the account with the given contact id, which may be null; raw
	 * contacts sharing a contact id stand for one joined contact, as testMerge uses. A name and a
	 * phone row are always added, an email row only when email is non-null, and the raw contact's
	 * id is returned.
	 */
	private long insertContact(Account account, Long contactId, String name, String phone, String email)
	{
		ContentValues values = new ContentValues();
		values.put(RawContacts.ACCOUNT_NAME, account.name);
		values.put(RawContacts.ACCOUNT_TYPE, account.type);
		values.put(RawContacts.CONTACT_ID, contactId);
		// The new raw contact's id is the last path segment of the URI the insert returns.
		long id = Long.parseLong(mContext.getContentResolver().insert(RawContacts.CONTENT_URI, values).getLastPathSegment());
		insertData(id, StructuredName.CONTENT_ITEM_TYPE, name);
		insertData(id, Phone.CONTENT_ITEM_TYPE, phone);
		if (email != null)
		{
			insertData(id, Email.CONTENT_ITEM_TYPE, email);
		}
		return id;
	}


	private void insertData(long rawContactId, String mimeType, String data1)
	{
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, mimeType);
		values.put(Data.DATA1, data1);
		mContext.getContentResolver().insert(Data.CONTENT_URI, values);
	}


	/**
	 * The photo is a one-byte blob, so the byte tells which photo ended up on a contact.
	 */
	private void insertPhoto(long rawContactId, int photo)
	{
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		values.put(Photo.PHOTO, new byte[] { (byte) photo });
		mContext.getContentResolver().insert(Data.CONTENT_URI, values);
	}


	/**
	 * The destination's contacts, each as the sorted "mimetype-suffix:data1" of its data rows.
	 */
	private List<String> destinationContacts()
	{
		// Raw contacts are queried in _ID order, so the oldest destination contact comes first.
		List<String> result = new ArrayList<String>();
		Cursor raw = mContext.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
			RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?", new String[] { DESTINATION.name, DESTINATION.type }, RawContacts._ID);
		while (raw.moveToNext())
		{
			List<String> rows = new ArrayList<String>();
			Cursor data = mContext.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.MIMETYPE, Data.DATA1 }, Data.RAW_CONTACT_ID + "=?",
				new String[] { raw.getString(0) }, null);
			while (data.moveToNext())
			{
				// Keeps the MIME type after its last slash, so a row of type
				// Email.CONTENT_ITEM_TYPE with "x@y" becomes "email_v2:x@y"; a photo row gives
				// "photo:null", as its bytes are in Photo.PHOTO and not in DATA1.
				rows.add(data.getString(0).substring(data.getString(0).lastIndexOf('/') + 1) + ":" + data.getString(1));
			}
			data.close();
			// Sorting makes each contact's string independent of the order its rows were stored
			// in.
			Collections.sort(rows);
			result.add(rows.toString());
		}
		raw.close();
		return result;
	}


	/**
	 * Builds the worker's copy request; both merge flags are always on, and waitForSync goes into
	 * the "initial_sync" extra.
	 */
	private static Intent copyIntent(Account[] sources, boolean waitForSync)
	{
		return new Intent(RuntimeEnvironment.getApplication(), CopyWorkerService.class).setAction("insert_records")
			.putExtra("destination_account", DESTINATION).putExtra("source_accounts", sources).putExtra("initial_sync", waitForSync)
			.putExtra("merge_source_raw_contacts", true).putExtra("should_merge_destination", true);
	}


	/**
	 * Runs the worker's queue to its end and delivers the local broadcasts.
	 */
	private static void runWorker(CopyWorkerService service)
	{
		// The worker's queue runs first, then the main looper, where the broadcasts the worker
		// sent are delivered to the receiver.
		shadowOf(service.mHandler.getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}


	private String notificationText()
	{
		// Notification id 0 is read from the notification manager's shadow.
		Notification notification = shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}


	@Test
	public void testCopyFromTheCopyScreen()
	{
		insertContact(SOURCE, null, "Ada Lovelace", "+44 20 7946 0000", "ada@example.org");
		insertContact(SOURCE, null, "Charles Babbage", "+44 20 7946 0001", "charles@example.org");

		// the screen opened for the CardDAV account lists the other account, selected as the only one; copy opens the progress screen
		ActivityController<CopyAllContactsActivity> screen = Robolectric.buildActivity(CopyAllContactsActivity.class,
			new Intent(mContext, CopyAllContactsActivity.class).putExtra("account", DESTINATION)).setup();
		// The button is enabled because the only other account is selected when the screen opens.
		assertTrue(screen.get().findViewById(R.id.copy_button).isEnabled());
		screen.get().findViewById(R.id.copy_button).performClick();
		Intent progressIntent = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(DisplayProgressActivity.class.getName(), progressIntent.getComponent().getClassName());

		ActivityController<DisplayProgressActivity> progress = Robolectric.buildActivity(DisplayProgressActivity.class, progressIntent).setup();
		// the progress screen binds the worker with the copy intent (Android would create and bind it) and starts it
		Intent workerIntent = progressIntent.getParcelableExtra("extra_service_start_intent");
		ServiceController<CopyWorkerService> worker = Robolectric.buildService(CopyWorkerService.class, workerIntent).create();
		// Pausing the worker's looper keeps its queue from running until the progress screen has
		// been left and destroyed.
		shadowOf(worker.get().mHandler.getLooper()).pause();
		worker.bind();
		// the user continues in the background: the notification takes over from the screen
		progress.get().findViewById(android.R.id.button1).performClick();
		progress.pause().stop().destroy();
		// Runs the main-looper work of the screen's teardown before the worker's queue is let go.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(worker.get().mHandler.getLooper()).unPause();
		runWorker(worker.get());

		// Two destination contacts in _ID order, each with its sorted rows.
		assertEquals("[[email_v2:ada@example.org, name:Ada Lovelace, phone_v2:+44 20 7946 0000], "
			+ "[email_v2:charles@example.org, name:Charles Babbage, phone_v2:+44 20 7946 0001]]", destinationContacts().toString());
		// Progress after each contact: 2 pending with 1 copied, then 2 pending with 2 copied.
		assertEquals("[2, 1]", Arrays.toString(mProgress.get(0)));
		assertEquals("[2, 2]", Arrays.toString(mProgress.get(1)));
		assertEquals("contact_copy_complete", mBroadcasts.get(mBroadcasts.size() - 1));
		assertEquals(mContext.getString(R.string.copy_complete), notificationText());
		// The worker is unbound before it is destroyed, matching the bind above.
		worker.unbind().destroy();
	}


	@Test
	public void testMerge()
	{
		// the aggregator joined the source's Ada with the destination's: she is merged, her phone not doubled
		// with "override photos" her photo replaces the destination's
		long ada = insertContact(DESTINATION, 5L, "Ada Lovelace", "+44 20 7946 0000", null);
		insertPhoto(ada, 1);
		// Photo byte 1 belongs to the destination, byte 2 to the source.
		insertPhoto(insertContact(SOURCE, 5L, "Ada Lovelace", "+44 20 7946 0000", "ada@example.org"), 2);
		// two raw contacts of one contact in two source accounts become one contact
		insertContact(SOURCE, 9L, "Charles Babbage", "+44 20 7946 0001", null);
		// Both raw contacts share contact id 9, from SOURCE and SOURCE2, and must become one
		// destination contact carrying SOURCE2's email.
		insertContact(SOURCE2, 9L, "Charles Babbage", "+44 20 7946 0001", "charles@example.org");

		ServiceController<CopyWorkerService> worker = Robolectric.buildService(CopyWorkerService.class,
			copyIntent(new Account[] { SOURCE, SOURCE2 }, false).putExtra("shoul_override_photos", true)).create().startCommand(0, 1);
		runWorker(worker.get());

		// The first contact is the existing destination raw contact, now with the source's email
		// and its photo row, shown as "photo:null"; the second contact has no photo row.
		assertEquals("[[email_v2:ada@example.org, name:Ada Lovelace, phone_v2:+44 20 7946 0000, photo:null], "
			+ "[email_v2:charles@example.org, name:Charles Babbage, phone_v2:+44 20 7946 0001]]", destinationContacts().toString());
		Cursor photo = mContext.getContentResolver().query(Data.CONTENT_URI, new String[] { Photo.PHOTO }, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
			new String[] { Long.toString(ada), Photo.CONTENT_ITEM_TYPE }, null);
		assertTrue(photo.moveToFirst());
		// Byte 2 means the source's photo replaced the destination's photo, byte 1.
		assertEquals(2, photo.getBlob(0)[0]);
		photo.close();
		worker.destroy();
	}


	@Test
	public void testStoppedCopyResumes()
	{
		insertContact(SOURCE, null, "Ada Lovelace", "+44 20 7946 0000", "ada@example.org");
		insertContact(SOURCE, null, "Charles Babbage", "+44 20 7946 0001", "charles@example.org");

		ServiceController<CopyWorkerService> worker = Robolectric.buildService(CopyWorkerService.class, copyIntent(new Account[] { SOURCE }, false))
			.create();
		Looper looper = worker.get().mHandler.getLooper();
		// Runs anything create() posted, then pauses the looper so the tasks can be stepped one at
		// a time.
		shadowOf(looper).idle();
		shadowOf(looper).pause();
		worker.startCommand(0, 1);
		// the request, the first contact; then the service goes away
		shadowOf(looper).runOneTask();
		shadowOf(looper).runOneTask();
		// Destroying the service here leaves one of the two contacts copied and one pending.
		worker.destroy();

		assertEquals(1, destinationContacts().size());
		ContactCopyHelper helper = new ContactCopyHelper(mContext);
		helper.open();
		// The helper's pending count confirms the one contact still waiting to be copied.
		assertEquals(1, helper.countPendingContacts(true, false));
		helper.close();

		// after a reboot the progress screen comes up to start the worker
		mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent progress = shadowOf(mContext).getNextStartedActivity();
		assertEquals(DisplayProgressActivity.class.getName(), progress.getComponent().getClassName());
		// The progress screen's service intent after boot carries the action "boot".
		assertEquals("boot", ((Intent) progress.getParcelableExtra("extra_service_start_intent")).getAction());

		// the sync's broadcast starts the worker, which copies the rest
		mContext.sendBroadcast(new Intent("org.dmfs.android.contacts.SYNC_COMPLETE").putExtra("account", DESTINATION).setPackage(mContext.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver starts the worker; the recorded intent is used to build a new worker.
		Intent start = shadowOf(mContext).getNextStartedService();
		assertEquals(CopyWorkerService.class.getName(), start.getComponent().getClassName());
		worker = Robolectric.buildService(CopyWorkerService.class, start).create().startCommand(0, 1);
		runWorker(worker.get());

		assertEquals(2, destinationContacts().size());
		// The last progress counts only the resumed part: 1 pending and 1 copied.
		assertEquals("[1, 1]", Arrays.toString(mProgress.get(mProgress.size() - 1)));
		assertEquals(mContext.getString(R.string.copy_complete), notificationText());
		worker.destroy();
	}


	@Test
	public void testWaitsForTheSyncOfTheDestination()
	{
		insertContact(SOURCE, null, "Ada Lovelace", "+44 20 7946 0000", "ada@example.org");

		ServiceController<CopyWorkerService> worker = Robolectric.buildService(CopyWorkerService.class, copyIntent(new Account[] { SOURCE }, true))
			.create().startCommand(0, 1);
		runWorker(worker.get());
		// Only the waiting broadcast was sent: no progress, no completion and no copied contact.
		assertEquals("[contact_copy_waiting_broadcast]", mBroadcasts.toString());
		assertEquals(0, destinationContacts().size());

		mContext.sendBroadcast(new Intent("org.dmfs.android.contacts.SYNC_COMPLETE").putExtra("account", DESTINATION).setPackage(mContext.getPackageName()));
		// Delivers the broadcast on the main looper; the worker's queue then continues the copy.
		shadowOf(Looper.getMainLooper()).idle();
		runWorker(worker.get());

		assertEquals(1, destinationContacts().size());
		assertEquals("contact_copy_complete", mBroadcasts.get(mBroadcasts.size() - 1));
		worker.destroy();
	}


	@Test
	public void testNoSourceAccountCopiesNothing()
	{
		insertContact(SOURCE, null, "Ada Lovelace", "+44 20 7946 0000", "ada@example.org");

		// unselecting the only source account disables copying
		ActivityController<CopyAllContactsActivity> screen = Robolectric.buildActivity(CopyAllContactsActivity.class,
			new Intent(mContext, CopyAllContactsActivity.class).putExtra("account", DESTINATION)).setup();
		ListView list = (ListView) screen.get().findViewById(android.R.id.list);
		// Clicking row 0 unselects the only source account.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertFalse(screen.get().findViewById(R.id.copy_button).isEnabled());
		screen.pause().stop().destroy();

		// a copy request without sources copies nothing and completes
		ServiceController<CopyWorkerService> worker = Robolectric.buildService(CopyWorkerService.class, copyIntent(new Account[0], false)).create()
			.startCommand(0, 1);
		runWorker(worker.get());
		assertEquals(0, destinationContacts().size());
		// Only the completion broadcast is sent; with no source there is no progress broadcast.
		assertEquals("[contact_copy_complete]", mBroadcasts.toString());
		worker.destroy();
	}


	@Test
	public void testCopiesToTheDefaultDestinationReachTheServerOnTheNextSync() throws Exception
	{
		RadicaleServer server = RadicaleServer.start("ada", "secret");
		// The finally block stops the server even when a step or an assertion fails.
		try
		{
			String book = server.createAddressbook("contacts", "Contacts");
			SyncStart.setUp();
			Account account = SyncStart.createAccount(mContext, server.getUserUrl(), server.user, server.password);
			// The first sync runs before the source contact is inserted.
			SyncStart.sync(mContext, account);
			insertContact(SOURCE, null, "Charles Babbage", "+44 20 7946 0001", "charles@example.org");

			// the screen opened with no extras: the destination it offers, then all other accounts as sources
			ActivityController<CopyAllContactsActivity> screen = Robolectric.buildActivity(CopyAllContactsActivity.class).setup();
			ListView list = (ListView) screen.get().findViewById(android.R.id.list);
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			shadowOf(Looper.getMainLooper()).idle();
			screen.get().findViewById(R.id.copy_button).performClick();
			// The worker's intent is taken from the progress screen's start intent, as the screen
			// would pass it on.
			Intent copy = shadowOf(screen.get()).getNextStartedActivity().getParcelableExtra("extra_service_start_intent");
			runWorker(Robolectric.buildService(CopyWorkerService.class, copy).create().startCommand(0, 1).get());

			// This contacts sync uploads the copied contact to the address book on the server.
			SyncStart.doSync(mContext, account, ContactsContract.AUTHORITY, new Bundle());
			HttpURLConnection connection = (HttpURLConnection) new URL(book).openConnection();
			// Basic authorization with the same user and password the server was started with.
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("ada:secret".getBytes(StandardCharsets.UTF_8)));
			try (Scanner cards = new Scanner(connection.getInputStream(), "UTF-8"))
			{
				// With "\\A" as delimiter the whole response is one token, so the check looks for
				// the name anywhere in it.
				assertTrue(cards.useDelimiter("\\A").hasNext() && cards.next().contains("Charles Babbage"));
			}
		}
		finally
		{
			server.stop();
		}
	}
}
