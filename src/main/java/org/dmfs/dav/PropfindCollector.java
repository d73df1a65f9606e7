package org.dmfs.dav;

import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.dav.multistatus.DavResponse;
import org.dmfs.dav.multistatus.DavStringProperty;
import org.dmfs.dav.multistatus.ResponseListener;
import org.dmfs.logging.Logger;
import org.dmfs.utils.StringUtils;

/**
 * Collects all vCards of a PROPFIND Depth 1 listing with their eTags as updated cards: a listing doesn't say what changed, so the sync compares each
 * eTag with the one the phone holds.
 */
final class PropfindCollector implements ResponseListener
{
	final CardDavClient client;


	PropfindCollector(CardDavClient client)
	{
		this.client = client;
	}


	@Override
	public boolean gotResponse(DavResponse resp)
	{
		DavStringProperty contenttype = (DavStringProperty) resp.getProperty("getcontenttype");
		DavProperty getetag = resp.getProperty("getetag");
		String url = resp.getUri().toString();
		if (contenttype != null && getetag != null && !contenttype.isNull() && contenttype.getValue().toLowerCase().contains("vcard")
			&& (getetag.getStatus() == 200 || getetag.getStatus() == 0) && !url.endsWith("/"))
		{
			client.etags.put(url, StringUtils.unquote(((DavStringProperty) getetag).getValue()));
			if (resp.getStatus() == 200 || resp.getStatus() == 201 || resp.getStatus() == 0)
			{
				client.updatedUrls.add(url);
			}
			resp.release();
		}
		else
		{
			Logger.i("org.dmfs.dav.CardDav", "ignoring non-contact result " + url);
		}
		return true;
	}
}
