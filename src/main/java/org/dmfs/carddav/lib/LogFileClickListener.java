/*
 * Handles a click on a log file entry by reading the file named by the entry's title fully into
 * memory in 64 KiB chunks. It then shows the text in a sendable, plain-text BugNotification.
 */
package org.dmfs.carddav.lib;

import android.preference.Preference;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.dmfs.bugNotifications.BugNotification;
import org.dmfs.logging.Logger;

/**
 * A click listener that shows the log when it's title is clicked
 */
final class LogFileClickListener implements Preference.OnPreferenceClickListener
{

	final DebugPreferenceEditor editor;


	LogFileClickListener(DebugPreferenceEditor editor)
	{
		this.editor = editor;
	}


	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		try
		{
			String name = preference.getTitle().toString();
			InputStream is = Logger.readLogFile(editor, name);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			int read;
			byte[] data = new byte[65536];

			// The loop stops when read returns -1 at end of stream, so the whole file is buffered
			// before it is shown.
			while ((read = is.read(data, 0, data.length)) > 0)
			{
				buffer.write(data, 0, read);
			}

			is.close();

			BugNotification notification = new BugNotification(editor);

			notification.setTitle("Log " + name);
			notification.setMessage(buffer.toString());
			notification.setPlainText();
			notification.setSendable(true);
			notification.show(false);

			return true;

		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// Reached only after a FileNotFoundException or IOException. No notification appears, yet
		// the click is still reported as handled.
		return true;
	}
}
