/*
 * OPTIONS request that discovers what a URL supports: after handleResponse, allows and
 * hasDavFeature answer from the tokens of the Allow and DAV headers, and getResponseHeaders
 * returns the raw headers by name. A 200 or 204 is parsed, a 404 from certain hosts gets a fixed
 * capability set, and any other reply is logged and reported as failure. The query methods return
 * nothing useful until handleResponse has run.
 */
package org.dmfs.dav.methods;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.dmfs.logging.Logger;

public final class DavOptions
	extends DavRequest
{

	private final Set<String> allowedMethods = new HashSet<String>();

	private final Set<String> davFeatures = new HashSet<String>();

	private boolean rootPath = false;

	/**
	 * Keyed by the header name exactly as sent, so getResponseHeaders is case-sensitive and
	 * returns null for a name that never appeared.
	 */
	private final Map<String, List<Header>> headersByName = new HashMap<String, List<Header>>();


	public DavOptions(URI uri)
	{
		super(uri);
	}


	/**
	 * Returns all headers with the given name.
	 */
	public final List<Header> getResponseHeaders(String name)
	{
		return headersByName.get(name);
	}


	@Override
	protected final HttpEntity createEntity()
	{
		// no request body
		return null;
	}


	@Override
	public final boolean handleResponse(HttpResponse response) throws IOException
	{
		boolean result = true;
		statusCode = response.getStatusLine().getStatusCode();
		Logger.v("org.dmfs.dav.methods.DavOptions", "Code : " + statusCode);
		HttpEntity entity = response.getEntity();
		if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT)
		{

			HeaderIterator hit = response.headerIterator();
			// rootPath starts true only for a 200 on a path beginning with /dav/, and any Allow or
			// DAV header later resets it; so it ends true only when such a reply carried neither
			// header.
			rootPath = statusCode == HttpStatus.SC_OK && getURI().getPath() != null && getURI().getPath().startsWith("/dav/");
			while (hit.hasNext())
			{
				Header header = hit.nextHeader();
				List<Header> headers = headersByName.get(header.getName());
				if (headers == null)
				{
					headers = new ArrayList<Header>();
					headersByName.put(header.getName(), headers);
				}
				headers.add(header);

				Set<String> headerSet = null;

				if (header.getName().equalsIgnoreCase("Allow"))
				{
					headerSet = allowedMethods;
					rootPath = false;
				}
				else if (header.getName().equalsIgnoreCase("DAV"))
				{
					headerSet = davFeatures;
					rootPath = false;
				}

				if (headerSet != null)
				{
					// Each comma-separated element adds its name, e.g. Allow: GET, PROPFIND adds
					// GET and PROPFIND, and DAV: 1, 2, addressbook adds 1, 2 and addressbook.
					for (HeaderElement headerElement : header.getElements())
					{
						headerSet.add(headerElement.getName());
					}
				}
			}

			// If neither header arrived but an X-CalDAV-Status header reports 204 No Content and
			// the host ends with one specific domain suffix, a minimal calendar capability set is
			// assumed.
			if (davFeatures.isEmpty() && allowedMethods.isEmpty() && response.containsHeader("X-CalDAV-Status")
				&& "204 No Content".equals(response.getLastHeader("X-CalDAV-Status").getValue()) && getURI().getHost().endsWith("secureserver.net"))
			{
				allowedMethods.add("PROPFIND");
				davFeatures.add("calendar");
				davFeatures.add("1");
			}

			if (entity != null)
			{
				entity.consumeContent();
			}
		}
		else if (statusCode == HttpStatus.SC_NOT_FOUND
			&& (getURI().getHost().endsWith("icloud.com") || getURI().getHost().endsWith("google.com") || getURI().getHost().endsWith("googleapis.com")))
		{
			// A 404 from the listed hosts is treated as an address book server that supports
			// PROPFIND.
			Logger.i("org.dmfs.dav.methods.DavOptions", "iCloud/Google workaround triggered, faking DAV headers");
			allowedMethods.add("PROPFIND");
			davFeatures.add("addressbook");
			davFeatures.add("1");
			if (entity != null)
			{
				entity.consumeContent();
			}
		}
		else
		{

			// not a DAV location.

			for (Header h : response.getAllHeaders())
			{
				Logger.v("org.dmfs.dav.methods.DavOptions", h.getName() + ":" + h.getValue());
			}

			if (entity != null)
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
				String line;
				while ((line = reader.readLine()) != null)
				{
					Logger.v("org.dmfs.dav.methods.DavOptions", line);
				}
			}
			result = false;
		}
		return result;
	}


	/*
	 * (non-Javadoc)
	 * @see org.dmfs.dav.methods.DavRequest#hasRequestBody()
	 */
	@Override
	public final boolean hasRequestBody()
	{
		return false;
	}


	public final boolean allows(String method)
	{
		// Matches the method as given or in lower case, so allows("PROPFIND") also hits a server
		// that sent propfind; a mixed-case token such as Propfind matches neither.
		return allowedMethods.contains(method) || allowedMethods.contains(method.toLowerCase(Locale.ENGLISH));
	}


	public final boolean isRootPath()
	{
		return rootPath;
	}


	public final boolean hasDavFeature(String capability)
	{
		// Exact, case-sensitive match on a DAV header token.
		return davFeatures.contains(capability);
	}


	@Override
	public final String getMethod()
	{
		return "OPTIONS";
	}

}
