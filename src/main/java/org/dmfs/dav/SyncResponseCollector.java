package org.dmfs.dav;

import android.text.TextUtils;

import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.dav.multistatus.DavResponse;
import org.dmfs.dav.multistatus.DavStringProperty;
import org.dmfs.dav.multistatus.ResponseListener;
import org.dmfs.logging.Logger;
import org.dmfs.utils.StringUtils;

/**
 * Collects the vCards a sync-collection REPORT reports as added, changed or removed.
 */
final class SyncResponseCollector implements ResponseListener
{
	final CardDavClient client;
	private final String syncToken;


	SyncResponseCollector(CardDavClient client, String syncToken)
	{
		this.client = client;
		this.syncToken = syncToken;
	}


	@Override
	public boolean gotResponse(DavResponse resp)
	{
		DavProperty getetag = resp.getProperty("getetag");
		DavStringProperty contenttype = (DavStringProperty) resp.getProperty("getcontenttype");
		// 404 entries are removals, other entries need an etag and a vCard content type
		if (resp.getStatus() == 404
			|| getetag != null && (getetag.getStatus() == 200 || getetag.getStatus() == 0) && contenttype != null && !contenttype.isNull()
			&& contenttype.getValue().toLowerCase().contains("vcard"))
		{
			String url = resp.getUri().toString();
			if (resp.getStatus() == 404)
			{
				client.deletedUrls.add(url);
			}
			else
			{
				client.etags.put(url, StringUtils.unquote(((DavStringProperty) getetag).getValue()));
				// with a token a card with status 200 has changed; without one the whole book is listed and, as in a PROPFIND listing, each
				// card's eTag is compared with the one the phone holds
				if (resp.getStatus() == 200 || TextUtils.isEmpty(syncToken))
				{
					client.updatedUrls.add(url);
				}
				else
				{
					client.addedUrls.add(url);
				}
			}
			Logger.v("org.dmfs.dav.CardDav", "sync item: " + url + " " + resp.getStatus());
			resp.release();
		}
		return true;
	}
}
