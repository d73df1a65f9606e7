/*
 * Runs HostResolveTask on "localhost" and waits until its listener has been called, then checks
 * the name and the address it was given.
 */
package org.dmfs.android.dns;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The host lookup of the autodiscovery login screen, started as it starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostResolveTaskTest
{
	private String mHostname;

	private InetAddress mAddress;


	@Test
	public void resolvesTheHostAndTellsTheListener() throws Exception
	{
		new HostResolveTask(new ResolveListener()
		{
			@Override
			public void onResolved(String hostname, InetAddress address)
			{
				mHostname = hostname;
				mAddress = address;
			}
		}).execute("localhost");

		// Polls up to 1000 times with 20 ms sleeps, about 20 seconds, and idles the main looper
		// each round so a result posted there can reach the listener; the loop stops as soon as
		// the listener has set the host name.
		for (int i = 0; i < 1000 && mHostname == null; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("localhost", mHostname);
		assertEquals(InetAddress.getByName("localhost"), mAddress);
	}
}
