package org.dmfs.mimedir.vcard;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateTimeParser
{
	/** Parser for date-only strings. */
	private static final String DATE_FORMAT = "yyyyMMdd";

	private static final String DATE_FORMAT2 = "yyyy-MM-dd";

	/**
	 * RegEx for detecting dates. Capturing groups: 2: YYYY; 3: MM; 4: DD
	 * 
	 */
	private static final String DATE_REGEXP = "^((\\d{4})-?(\\d\\d)-?(\\d\\d))";
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	// Note: SimpleDateFormat is not thread-safe.
	private static final SimpleDateFormat sSimpleDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);

	private static final SimpleDateFormat sSimpleDateFormat2 = new SimpleDateFormat(DATE_FORMAT2, Locale.US);

	private static final Pattern sDatePattern = Pattern.compile(DATE_REGEXP);


	/**
	 * Parses the input and returns a UTC-based date. Throws an exception if the input does not look like a date value.
	 * 
	 * This method parses date values. The time will be 0:0:0.
	 * 
	 * @param value
	 *            a string containing the date
	 * @return a <code>Date</code> object
	 * @throws ParseException
	 */
	public static Date parseDate(String value) throws ParseException
	{
		// lookingAt() anchors at the start only, so trailing text such as a time part is ignored.
		// Each dash is optional on its own, so both dashed and undashed dates match.
		Matcher match = sDatePattern.matcher(value);
		if (!match.lookingAt())
		{
			throw new ParseException("invalid date format in \"" + value + "\"", 0);
		}

		// Set on every call because the formatter is shared; UTC makes the result midnight UTC
		// regardless of device zone.
		sSimpleDateFormat.setTimeZone(UTC);

		// Joining the groups without separators lets the single yyyyMMdd format handle both input
		// styles.
		return sSimpleDateFormat.parse(match.group(2) + match.group(3) + match.group(4));

	}


	/**
	 * Formats a date to YYYY-MM-dd
	 * 
	 * @param date
	 *            The {@link Date} object to format.
	 * @return A date string
	 */
	public static String formatDate(Date date)
	{
		// As in parseDate, the shared formatter gets UTC each call so output does not depend on
		// the device zone.
		sSimpleDateFormat2.setTimeZone(UTC);
		return sSimpleDateFormat2.format(date);
	}

}
