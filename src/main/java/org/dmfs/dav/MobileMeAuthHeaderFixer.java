/*
 * Rewrites each WWW-Authenticate header that begins with X-MobileMe and carries further Basic or
 * Digest challenges into one header per challenge. The value is scanned left to right; commas
 * inside quotes or after a backslash are skipped, and at the first comma followed by a basic or
 * digest token the header is replaced by the part before the comma plus a new header with the
 * rest, which is then scanned again until no split point remains.
 */
package org.dmfs.dav;

import android.text.TextUtils;

import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

/**
 * Splits X-MobileMe WWW-Authenticate headers that contain further Basic or Digest challenges into separate headers.
 */
final class MobileMeAuthHeaderFixer implements HttpResponseInterceptor
{
	final DavClient client;
	final Pattern headerPattern;


	/**
	 * Fixes up WWW-Authenticate headers starting with X-MobileMe.
	 */
	MobileMeAuthHeaderFixer(DavClient client)
	{
		this.client = client;
		// Used with lookingAt, so it must match right after the comma: optional whitespace, basic
		// or digest in any case, then one whitespace character.
		headerPattern = Pattern.compile("\\s*basic\\s|\\s*digest\\s", Pattern.CASE_INSENSITIVE);
	}


	/**
	 * @see org.apache.http.HttpResponseInterceptor#process(org.apache.http.HttpResponse, org.apache.http.protocol.HttpContext)
	 */
	@Override
	public final void process(HttpResponse response, HttpContext context)
	{

		if (response.containsHeader("WWW-Authenticate"))
		{
			for (Header authHeader : response.getHeaders("WWW-Authenticate"))
			{
				if (authHeader.getValue().startsWith("X-MobileMe"))
				{
					// this is a mobile me response header. Fix-Up is required
					do
					{
						// Position and quoting restart on each pass because after a split
						// authHeader holds only the remainder.
						int pos = 0;
						String value = authHeader.getValue();
						boolean insideQuotation = false;

						scan: while (true)
						{
							// find the next comma, quotation mark or backslash
							if (!TextUtils.isEmpty(value))
							{
								int l = value.length();
								while (true)
								{
									if (pos >= l)
									{
										pos = -1;
										break;
									}
									if (",\"\\".indexOf(value.charAt(pos)) >= 0)
									{
										break;
									}
									pos++;
								}
							}
							else
							{
								pos = -1;
							}

							if (pos < 0)
							{
								// no further challenge to split off
								authHeader = null;
								break;
							}
							switch (value.charAt(pos))
							{
								case '"':
								{
									insideQuotation = !insideQuotation;
									break;
								}
								case '\\':
								{
									// Together with the pos++ below this skips the escaped
									// character, so an escaped quote does not toggle quoting.
									pos++;
									break;
								}
								case ',':
								{
									// For X-MobileMe realm="a,b", Basic realm="x" the quoted comma
									// is skipped and the split yields X-MobileMe realm="a,b" and "
									// Basic realm="x"", leading space kept.
									if (!insideQuotation && headerPattern.matcher(value.substring(pos + 1)).lookingAt())
									{
										response.removeHeader(authHeader);
										response.addHeader(new BasicHeader(authHeader.getName(), value.substring(0, pos)));

										authHeader = new BasicHeader(authHeader.getName(), value.substring(pos + 1));
										response.addHeader(authHeader);
										// authHeader stays non-null, so the do loop scans the new
										// remainder header.
										break scan;
									}
									break;
								}
								default:
									break;
							}
							pos++;
						}
					}
					while (authHeader != null);
				}
			}
		}

	}

}
