package org.dmfs.dav.methods;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.dmfs.dav.multistatus.DavProperty;

/**
 * sync-collection REPORT with Depth 1, sync-level 1, and an optional result limit and property
 * list.
 */
public final class DavSyncCollection
	extends DavReport
{

	private Set<DavProperty> properties = new HashSet<DavProperty>();

	private int limit = -1;

	private String syncToken = "";


	public DavSyncCollection(URI uri)
	{
		super(uri);
		this.setDepthOne();
	}


	@Override
	protected final HttpEntity createEntity()
	{
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" + "<D:sync-collection xmlns:D=\"DAV:\">\n";

		// The token is escaped as XML text. An empty token asks the server for a full initial
		// sync.
		xml += "<D:sync-token>" + syncToken.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;") + "</D:sync-token>\n";

		xml += "<D:sync-level>1</D:sync-level>\n";

		// Zero or a negative value (the default is -1) leaves out the limit element.
		if (limit > 0)
		{
			xml += "<D:limit>\n" + "<D:nresults>" + Integer.toString(limit) + "</D:nresults>\n" + "</D:limit>\n";
		}

		if (properties.size() > 0)
		{
			xml += "<D:prop>\n";

			for (DavProperty rProp : this.properties)
			{
				// DAV: properties use the D prefix. Other properties declare their namespace as
				// the default on the element itself, e.g. <x xmlns="urn:e" />. Names and
				// namespaces are not escaped.
				if (rProp.getNamespace().equals("DAV:"))
				{
					xml += "<D:" + rProp.getName() + " />\n";
				}
				else
				{
					xml += "<" + rProp.getName() + " xmlns=\"" + rProp.getNamespace() + "\" />";
				}
			}

			xml += "</D:prop>\n";
		}

		xml += "</D:sync-collection>\n";

		return new StringEntity(xml, "UTF-8");
	}


	/**
	 * The client MAY ask for only a certain amount of results
	 */
	public final void setLimit(int limit)
	{
		this.limit = limit;
	}


	/**
	 * The sync-token is the important non-MULTISTATUS part of the response to any sync-collection REPORT. It is used as the input to the next REPORT to sync
	 * to the new state of this.
	 * 
	 * @param syncToken
	 *            The sync-token from the last sync-collection REPORT.
	 */
	public final void setSyncToken(String syncToken)
	{
		// set it to empty for null to prevent crashes in createEntity
		if (syncToken == null)
		{
			syncToken = "";
		}
		this.syncToken = syncToken;
	}


	/**
	 * Adds a new property to the property list.
	 */
	public final void addProperty(DavProperty rProp)
	{
		properties.add(rProp);
	}


	@Override
	public final void setDepthOne()
	{
		super.setHeader("Depth", "1");
	}


	public final String getSyncToken()
	{
		// Valid only after a 207 was parsed, because multistatus is null before that.
		return multistatus.getSyncToken();
	}

}
