/*
 * Tests the photo pass that follows a contacts sync. Cards are put on a radicale server and
 * SyncStart syncs the account. The test captures the PhotoSyncService start the sync asked for,
 * runs the service, waits for its PhotoSyncThread, and reads the photo data rows back. Each row
 * holds the image, the MD5 hex of the stored bytes in SYNC1 and a pending flag in SYNC3, "0" once
 * the photo is in and "1" when fetching failed. Separate syncs set the order of rows, and the
 * tests check that a failure neither undoes earlier rows nor blocks later ones.
 */
package org.dmfs.carddav.photosync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.dmfs.dav.RadicaleServer;
import org.dmfs.run.SyncStart;
import org.dmfs.utils.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;


/**
 * Photo sync after a sync: cards on radicale with photo URLs (served by radicale to the user only) or inline photos are synced into the contacts provider
 * (stand-in) by doSync, then the {@link PhotoSyncService} it starts runs.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoSyncServiceTest
{
	private Context context;
	private RadicaleServer server;
	/**
	 * URL of the contacts book; cards go under it as uid plus ".vcf".
	 */
	private String url;
	private Account account;
	/**
	 * Filled by sync(), and runPhotoSync builds the service from it, so sync() must come first.
	 */
	private Intent photoSync;


	@Before
	public void setUp() throws Exception
	{
		// as on a device: data that is no image decodes to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// SyncStart provides the context the sync runs in; the account points at the user URL with
		// the server's credentials.
		context = SyncStart.setUp();
		server = RadicaleServer.start("alice", "secret");
		url = server.createAddressbook("contacts", "Contacts");
		account = SyncStart.createAccount(context, server.getUserUrl(), server.user, server.password);
	}


	@After
	public void tearDown() throws Exception
	{
		if (server != null)
		{
			server.stop();
		}
	}


	/**
	 * Encodes an all-black image of the given size, where a format such as "png" or "jpg" picks
	 * the ImageIO writer.
	 */
	private static byte[] image(int width, int height, String format) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
		return out.toByteArray();
	}


	private void putCard(String uid, String photo) throws Exception
	{
		// A minimal vCard 3.0 with CRLF line ends, where uid serves as UID, FN and family name;
		// photoRow finds the contact by that UID.
		server.put(url + uid + ".vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:" + uid + "\r\nFN:" + uid + "\r\nN:" + uid + ";;;;\r\n" + photo + "\r\nEND:VCARD\r\n");
	}


	/**
	 * Syncs the account (doSync) and keeps the start of the photo sync it asks for.
	 */
	private void sync() throws Exception
	{
		SyncStart.sync(context, account);
		// The sync can start other services, so the queue is drained until the PhotoSyncService
		// start turns up, failing if it runs dry.
		do
		{
			photoSync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertNotNull("photo sync not started", photoSync);
		}
		while (!new ComponentName(context, PhotoSyncService.class).equals(photoSync.getComponent()));
	}


	/**
	 * Starts the photo sync as asked and waits for it to end.
	 */
	private void runPhotoSync() throws Exception
	{
		// create then startCommand with flags 0 and startId 1. Every PhotoSyncThread found is
		// joined for up to 20 s and must have ended.
		Robolectric.buildService(PhotoSyncService.class, photoSync).create().startCommand(0, 1);
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread instanceof PhotoSyncThread)
			{
				thread.join(20000);
				assertFalse("photo sync still running", thread.isAlive());
			}
		}
	}


	/**
	 * The photo row of the contact with the given uid: photo, SYNC1 (digest), SYNC3 (pending).
	 */
	private Object[] photoRow(String uid)
	{
		// Selects the photo row of the raw contact whose sync2 is the uid. moveToFirst fails the
		// test if there is none.
		Cursor c = context.getContentResolver().query(Data.CONTENT_URI, new String[] { Photo.PHOTO, Data.SYNC1, Data.SYNC3 },
			Data.MIMETYPE + "=? AND " + Data.RAW_CONTACT_ID + " IN (SELECT _id FROM raw_contacts WHERE sync2=?)", new String[] { Photo.CONTENT_ITEM_TYPE, uid },
			null);
		try
		{
			assertTrue(c.moveToFirst());
			return new Object[] { c.getBlob(0), c.getString(1), c.getString(2) };
		}
		finally
		{
			c.close();
		}
	}


	@Test
	public void photoUrlIsDownloadedCroppedSquaredScaledAndStoredAsJpegWithItsMd5() throws Exception
	{
		// putFile returns the URL the file is served at; both cards share the same 600x400 PNG.
		String photoUrl = server.putFile("ada.png", image(600, 400, "png"));
		putCard("ada", "PHOTO;VALUE=uri:" + photoUrl);
		// the card's crop: 150x100 from the bottom left
		putCard("bob", "PHOTO;X-ABCROP-RECTANGLE=ABClipRect_1&0&0&150&100&x;VALUE=uri:" + photoUrl);
		sync();

		runPhotoSync();

		Object[] row = photoRow("ada");
		byte[] photo = (byte[]) row[0];
		BufferedImage stored = ImageIO.read(new ByteArrayInputStream(photo));
		// The 600x400 source comes out square at the loader's maximum size.
		int size = DisplayPhotoLoader.getInstance().getMaxPhotoSize();
		assertEquals(size, stored.getWidth());
		assertEquals(size, stored.getHeight());
		// 0xff 0xd8 is the JPEG start-of-image marker, so the stored bytes are JPEG even though
		// the download was PNG.
		assertEquals(0xff, photo[0] & 0xff);
		assertEquals(0xd8, photo[1] & 0xff);
		// SYNC1 holds the MD5 of the stored JPEG, not of the downloaded PNG.
		assertEquals(StringUtils.byteArrayToHex("", StringUtils.digestByteArray("MD5", photo)), row[1]);
		assertEquals("0", row[2]);
		// bob's 150x100 crop is squared to its short side and comes out 100 wide.
		assertEquals(100, ImageIO.read(new ByteArrayInputStream((byte[]) photoRow("bob")[0])).getWidth());
	}


	@Test
	public void photoUrlsAnswering404OrNoImageAreSkippedAndTheServiceEnds() throws Exception
	{
		// gone.png was never put, so its URL answers 404; text.png holds bytes that do not decode
		// as an image.
		putCard("gone", "PHOTO;VALUE=uri:" + server.getBaseUrl() + ".web/gone.png");
		putCard("text", "PHOTO;VALUE=uri:" + server.putFile("text.png", "no image".getBytes("UTF-8")));
		putCard("ada", "PHOTO;VALUE=uri:" + server.putFile("ada.png", image(600, 400, "png")));
		sync();
		// These are the rows the sync itself stored, kept to compare after the photo pass.
		byte[] gone = (byte[]) photoRow("gone")[0];
		byte[] text = (byte[]) photoRow("text")[0];

		runPhotoSync();

		// the photos the sync stored stay
		assertArrayEquals(gone, (byte[]) photoRow("gone")[0]);
		assertArrayEquals(text, (byte[]) photoRow("text")[0]);
		// The bad URLs do not stop the pass: ada's photo from the same sync is still fetched and
		// marked done.
		assertEquals("0", photoRow("ada")[2]);
		assertNotNull(ImageIO.read(new ByteArrayInputStream((byte[]) photoRow("ada")[0])));
	}


	@Test
	public void aFailedDownloadAfterASuccessfulOneStaysPending() throws Exception
	{
		putCard("ada", "PHOTO;VALUE=uri:" + server.putFile("ada.png", image(600, 400, "png")));
		// Syncing separately fixes the row order: ada's row first, bob's second.
		sync();
		// synced after ada, bob's photo row comes second
		putCard("bob", "PHOTO;VALUE=uri:" + server.getBaseUrl() + ".web/bob.png");
		sync();

		runPhotoSync();

		assertEquals("0", photoRow("ada")[2]);
		// bob's 404 leaves his row pending, while ada's earlier success stays at "0".
		assertEquals("1", photoRow("bob")[2]);
	}


	@Test
	public void anUnreachablePhotoUrlStaysPendingAndTheNextIsDownloaded() throws Exception
	{
		// Binding port 0 and closing again yields a loopback port with nothing listening, so a
		// connection there is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		// synced first, bob's photo row comes first; nothing listens on its port
		putCard("bob", "PHOTO;VALUE=uri:http://127.0.0.1:" + closed.getLocalPort() + "/bob.png");
		sync();
		putCard("ada", "PHOTO;VALUE=uri:" + server.putFile("ada.png", image(600, 400, "png")));
		sync();

		runPhotoSync();

		// The refused connection leaves bob pending and still lets ada, synced later, be fetched.
		assertEquals("1", photoRow("bob")[2]);
		assertEquals("0", photoRow("ada")[2]);
	}


	@Test
	public void inlinePhotoNeedsNoDownload() throws Exception
	{
		// The 600x400 JPEG travels base64-encoded in the card, so the sync stores the photo
		// without a download.
		putCard("ada", "PHOTO;ENCODING=b;TYPE=JPEG:" + Base64.getEncoder().encodeToString(image(600, 400, "jpg")));
		sync();
		byte[] synced = (byte[]) photoRow("ada")[0];
		// nothing to download from
		server.stop();
		// Nulled so tearDown does not stop it a second time.
		server = null;

		runPhotoSync();

		Object[] row = photoRow("ada");
		// The pass keeps the sync's bytes, already square at the maximum size, with their MD5 and
		// a cleared pending flag.
		assertArrayEquals(synced, (byte[]) row[0]);
		int size = DisplayPhotoLoader.getInstance().getMaxPhotoSize();
		assertEquals(size, ImageIO.read(new ByteArrayInputStream(synced)).getWidth());
		assertEquals(StringUtils.byteArrayToHex("", StringUtils.digestByteArray("MD5", synced)), row[1]);
		assertEquals("0", row[2]);
	}
}
