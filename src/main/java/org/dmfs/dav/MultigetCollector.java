/*
 * Handles each response of an addressbook-multiget REPORT. It reads the vCard text and eTag, then
 * parses the card with a line reader that is kept on the client and reused for every response. The
 * card is stored under its href in the client's prefetched cards. Skipped or unparsable cards are
 * simply absent from that map.
 */
package org.dmfs.dav;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.dav.multistatus.DavResponse;
import org.dmfs.dav.multistatus.DavStringProperty;
import org.dmfs.dav.multistatus.ResponseListener;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDir;
import org.dmfs.mimedir.ProfileFactory;
import org.dmfs.mimedir.UnfoldingLineReader;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.utils.StringUtils;

/**
 * Parses the vCards of an addressbook-multiget REPORT into the prefetched cards of the client.
 */
final class MultigetCollector implements ResponseListener
{
	final CardDavClient client;


	MultigetCollector(CardDavClient client)
	{
		this.client = client;
	}


	@Override
	public boolean gotResponse(DavResponse resp)
	{
		DavStringProperty vcard = (DavStringProperty) resp.getProperty("address-data", "urn:ietf:params:xml:ns:carddav");
		DavStringProperty getetag = (DavStringProperty) resp.getProperty("getetag");
		// cards without eTag or data are downloaded one by one by getCard()
		if (getetag == null || vcard == null || vcard.isNull() || getetag.getStatus() != 200 && getetag.getStatus() != 0
			|| resp.getUri().toString().endsWith("/"))
		{
			return true;
		}
		try
		{
			InputStream is = new ByteArrayInputStream(vcard.getValue().getBytes("UTF-8"));
			if (client.vCardParser == null)
			{
				// The first response creates the reader; later ones reset it onto the new stream,
				// so one reader serves the whole report.
				client.vCardParser = new UnfoldingLineReader(is, "UTF-8", (SyncAdapter.noSplitTypes ? MimeDir.NO_SPLIT_TYPES : 0) | 0x1f);
			}
			else
			{
				client.vCardParser.reset(is);
			}
			VCard card = (VCard) ProfileFactory.getProfileInstance(client.vCardParser, (SyncAdapter.noSplitTypes ? MimeDir.NO_SPLIT_TYPES : 0) | 0x1f);
			if (card != null)
			{
				card.setEtag(StringUtils.unquote(getetag.getValue()));
				client.prefetchedCards.put(resp.getUri().toString(), card);
			}
		}
		catch (Exception e)
		{
			// A parse error is logged and the card is left out; returning true keeps the report
			// going.
			Logger.e("org.dmfs.dav.CardDav", "can't parse card " + resp.getUri(), e);
		}
		resp.release();
		return true;
	}
}
