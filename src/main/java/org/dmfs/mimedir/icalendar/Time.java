package org.dmfs.mimedir.icalendar;

import java.util.Calendar;
import java.util.TimeZone;


/**
 * An extension of {@link android.text.format.Time} that can handle dates <b>far</b> in the future.
 * <p>
 * Dates from 19 January 2038 on are handled with a {@link Calendar}, earlier dates are handled by the superclass.
 * <p>
 * There is more information about what this class can and cannot do on the superclass documentation:
 * {@link android.text.format.Time}.
 */
public class Time extends android.text.format.Time
{
	public Time()
	{
		super();
	}


	public Time(String timezone)
	{
		super(timezone);
	}


	public Time(android.text.format.Time other)
	{
		super(other);
	}


	@Override
	public void set(long millis)
	{
		// Integer.MAX_VALUE seconds (2147483647 s) past the epoch falls on 19 January 2038, the
		// end of the superclass range. The 1000L keeps the product in long arithmetic instead of
		// overflowing int.
		if (millis <= Integer.MAX_VALUE * 1000L)
		{
			super.set(millis);
		}
		else
		{
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timezone));
			c.setTimeInMillis(millis);
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			monthDay = c.get(Calendar.DAY_OF_MONTH);
			hour = c.get(Calendar.HOUR_OF_DAY);
			minute = c.get(Calendar.MINUTE);
			second = c.get(Calendar.SECOND);
			weekDay = c.get(Calendar.DAY_OF_WEEK) - 1;
			yearDay = c.get(Calendar.DAY_OF_YEAR) - 1;
		}
	}


	@Override
	public long toMillis(boolean ignoreDst)
	{
		long result;

		// Same cutoff as switchTimezone and normalize: January 19, 2038 or later (month 0 is
		// January) goes through Calendar.
		if (year >= 2038 && (year != 2038 || month != 0 || monthDay >= 19))
		{
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timezone));
			// Lenient, so out-of-range fields such as month 12 or minute 75 roll over into the
			// next unit instead of throwing.
			c.setLenient(true);
			c.set(year, month, monthDay, hour, minute, second);
			c.set(Calendar.MILLISECOND, 0);
			result = c.getTimeInMillis();
		}
		else
		{
			// dates before 19 January 2038 are within the range of the superclass
			result = super.toMillis(ignoreDst);
		}
		return result;
	}


	@Override
	public void switchTimezone(String timezone)
	{

		if (year >= 2038 && (year != 2038 || month != 0 || monthDay >= 19))
		{
			// Millis must be read under the old zone before it is replaced; the fields are then
			// rebuilt in the new zone, so the instant stays fixed and the wall time changes.
			long timeAsMillis = toMillis(false);
			this.timezone = timezone;
			this.set(timeAsMillis);
		}
		else
		{
			// dates before 19 January 2038 are within the range of the superclass
			super.switchTimezone(timezone);
		}
	}


	@Override
	public long normalize(boolean ignoreDst)
	{
		// normalize() is the same as toMillis() but it also alters 'this' so that the fields represent the
		// calculated time

		long millis;

		if (year >= 2038 && (year != 2038 || month != 0 || monthDay >= 19))
		{
			// set() recomputes every field from the millis, which is what makes overflowed fields
			// normalized on this path.
			millis = toMillis(false);
			this.set(millis);
		}
		else
		{
			// dates before 19 January 2038 are within the range of the superclass
			millis = super.normalize(ignoreDst);
		}

		return millis;
	}


	@Override
	public boolean parse(String s)
	{
		// Everything from the first '/' on is dropped before the superclass parses it; a null s
		// throws NullPointerException.
		int timezoneIndication = s.indexOf('/');
		return super.parse(timezoneIndication >= 0 ? s.substring(0, timezoneIndication) : s);
	}
}
