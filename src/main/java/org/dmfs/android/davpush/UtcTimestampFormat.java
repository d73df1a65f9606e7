package org.dmfs.android.davpush;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class UtcTimestampFormat
{
	private static final DateFormat FORMATTER;

	static
	{
		FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
	}


	/**
	 * Format the given time (in milliseconds) as a UTC timestamp.
	 * 
	 * @param timeInMillis
	 *            The time to format in milliseconds.
	 * @return The UTC time.
	 */
	public static String formatUtc(long timeInMillis)
	{
		// The Z pattern writes UTC as "+0000", which becomes "Z". For example, 0 formats as
		// 1970-01-01T00:00:00Z.
		synchronized (FORMATTER)
		{
			return FORMATTER.format(new Date(timeInMillis)).replace("+0000", "Z");
		}
	}

}
