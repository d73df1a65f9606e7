package org.dmfs.dav.caldav;

import android.text.format.Time;

import java.io.IOException;

/**
 * The time-range element.
 *
 */
public class TimeRange extends AbstractFilter
{
	/**
	 * Either bound may be null, which omits that attribute and leaves the range open on that side.
	 */
	public TimeRange(Time start, Time end) throws IOException
	{
		super("time-range");
		// time range values are written in UTC, so convert the given times first
		if (start != null) {
			// This changes the caller's Time object in place. format2445 of a UTC time ends in
			// "Z".
			start.switchTimezone("UTC");
			String startStr = start.format2445();
			addAttribute("start", startStr);
		}
		if (end != null) {
			end.switchTimezone("UTC");
			String endStr = end.format2445();
			addAttribute("end", endStr);
		}
	}

}
