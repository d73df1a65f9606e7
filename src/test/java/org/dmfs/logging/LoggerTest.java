/*
 * Tests Logger's file log under Robolectric: messages at or above the file level go into the open
 * log file, and old log files are pruned down to a count. Logger keeps its open file in static
 * state, so each test closes it afterwards.
 */
package org.dmfs.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.util.Log;


@RunWith(RobolectricTestRunner.class)
public class LoggerTest
{
	private final Context context = RuntimeEnvironment.getApplication();


	@After
	public void tearDown() throws Exception
	{
		// Closing after every test keeps a file left open by one test from taking the next test's
		// messages.
		Logger.closeLogFile();
	}


	@Test
	public void writesMessagesAtTheFileLevelIntoTheOpenLogFile() throws Exception
	{
		// At INFO, i and w are written and v falls below the level; the file is closed before
		// reading so that everything written is in it.
		Logger.setFileLogLevel(Log.INFO);
		Logger.openLogFile(context, "sync", false);
		Logger.i("Tag", "kept");
		Logger.v("Tag", "dropped");
		Logger.w("Tag", "warned");
		Logger.closeLogFile();

		// The log opened under the name "sync" is read back as "sync.log".
		BufferedReader reader = new BufferedReader(new InputStreamReader(Logger.readLogFile(context, "sync.log")));
		String first = reader.readLine();
		String second = reader.readLine();
		assertTrue(first, first.endsWith(" I Tag kept"));
		assertTrue(second, second.endsWith(" W Tag warned"));
		// Exactly two lines are expected, which proves the verbose message was dropped.
		assertEquals(null, reader.readLine());
	}


	@Test
	public void deleteOldLogsKeepsTheNewestFiles() throws Exception
	{
		for (String name : new String[] { "20250101T000000-a", "20250102T000000-b", "20250103T000000-c" })
		{
			// Each open replaces the previous file, leaving three files named after the opened
			// names plus ".log".
			Logger.openLogFile(context, name, false);
		}
		Logger.closeLogFile();

		// With a limit of 2, the first of the three is removed, and the listing is expected in
		// name order.
		Logger.deleteOldLogs(context, 2);

		assertArrayEquals(new String[] { "20250102T000000-b.log", "20250103T000000-c.log" }, Logger.listLogFiles(context));
	}
}
