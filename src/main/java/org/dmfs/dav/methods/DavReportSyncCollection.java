package org.dmfs.dav.methods;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.dmfs.dav.multistatus.DavProperty;

/**
 * REPORT sync-collection request listing changes since mSyncToken, with Depth 1 by default.
 */
public class DavReportSyncCollection extends DavReport
{
	private final static String TAG = "org.dmfs.dav.methods.DavReportSyncCollection";

	private final static String CONTENT_TYPE = "Application/xml; charset=\"utf-8\"";

	private Set<DavProperty> mProperties = new HashSet<DavProperty>();

	/**
	 * Values below 1, including the default -1, leave the limit element out.
	 */
	private int mLimit = -1;

	/**
	 * Null is stored as "", which sends an empty sync-token element, as for a first sync.
	 */
	private String mSyncToken = "";


	/**
	 * @see DavReport#DavReport(URI)
	 * @param url
	 */
	public DavReportSyncCollection(String url)
	{
		super(URI.create(url));
		setDepth(1);
	}


	/**
	 * @see DavReport#DavReport(URI)
	 * @param uri
	 */
	public DavReportSyncCollection(URI uri)
	{
		super(uri);
		setDepth(1);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.dav.methods.DavReport#setDepth(int)
	 */
	@Override
	public void setDepth(int depth)
	{
		// depth zero is not allowed, so no depth header is set in that case
		if (depth != 0)
		{
			// Zero leaves any earlier Depth header in place, e.g. after the constructor's
			// setDepth(1), setDepth(0) still sends "Depth: 1". Negative values send "infinity".
			setHeader("Depth", depth > 0 ? Integer.toString(depth) : "infinity");
		}
	}


	/**
	 * Add property to the list of requested properties.
	 * 
	 * @param prop
	 *            A {@link DavProperty} that should be returned in the MultiStatus response, must not be null
	 */
	public void requestProperty(DavProperty prop)
	{
		mProperties.add(prop);
	}


	/**
	 * Set the synchronization Token from the last sync.
	 * 
	 * @param synctoken
	 *            may be null
	 */
	public void setSyncToken(String synctoken)
	{
		mSyncToken = (synctoken == null) ? "" : synctoken;
	}


	/**
	 * @return The sync token to store for the next sync
	 */
	public String getSyncToken()
	{
		// Only valid after handleResponse returned true.
		return mMultistatusResponse.getSyncToken();
	}


	/**
	 * Set the maximum number of responses the server is allowed to respond with.
	 * 
	 * @param limit
	 *            Any value < 1 means there is no limit on returned responses
	 */
	public void setLimit(int limit)
	{
		mLimit = limit;
	}


	@Override
	protected HttpEntity makeEntity() throws UnsupportedEncodingException
	{
		String entityString = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n";
		entityString += "<D:sync-collection xmlns:D=\"DAV:\">\n";
		entityString += "<D:sync-token>" + escapeXml(mSyncToken) + "</D:sync-token>\n";

		// The limit element is only added if a limit was set.
		if (mLimit > 0)
		{
			entityString += "<D:limit>\n";
			entityString += "<D:nresults>" + mLimit + "</D:nresults>\n";
			entityString += "</D:limit>\n";
		}

		if (mProperties.size() > 0)
		{
			entityString += "<D:prop>\n";
			for (DavProperty prop : mProperties)
			{
				if (prop.getNamespace().equals("DAV:"))
				{
					entityString += "<D:" + prop.getName() + " />\n";
				}
				else
				{
					entityString += "<" + prop.getName() + " xmlns=\"" + prop.getNamespace() + "\" />";
				}
			}

			entityString += "</D:prop>\n";
		}

		entityString += "</D:sync-collection>\n";

		// UTF-8 here matches the charset in the Content-Type header and the XML declaration.
		return new StringEntity(entityString, "UTF-8");
	}


	private static String escapeXml(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
