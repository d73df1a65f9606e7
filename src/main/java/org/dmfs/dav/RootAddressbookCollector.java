/*
 * Applies the same address book test and naming as AddressbookCollector. findAddressbooks installs
 * it only for a depth-0 PROPFIND on the principal URL, and only when none of the address books
 * already found has a path starting with that URL. It writes into the same map, so a match found
 * here sits alongside the home-set results. The caller ignores any failure of this lookup.
 */
package org.dmfs.dav;

import android.text.TextUtils;

import java.util.Map;

import org.dmfs.dav.multistatus.DavStringProperty;
import org.dmfs.dav.multistatus.DavResourceType;
import org.dmfs.dav.multistatus.DavResponse;
import org.dmfs.dav.multistatus.ResponseListener;
import org.dmfs.logging.Logger;

/**
 * This is used to look for addressbooks directly in the users's root folder.
 * 
 */
final class RootAddressbookCollector implements ResponseListener {
	final CardDavClient client;
	private final Map addressbooks;

	RootAddressbookCollector(CardDavClient client, Map addressbooks) {
		this.client = client;
		this.addressbooks = addressbooks;
	}

	@Override
	public boolean gotResponse(DavResponse resp) {
		DavResourceType resourceType = (DavResourceType) resp
				.getProperty("resourcetype");
		if (resourceType != null) {
			Logger.v("org.dmfs.dav.CardDav", "resourcetypes "
					+ TextUtils.join(" ", resourceType.getResourceTypes()));
			if (resourceType.containsType("DAV::collection")
					|| resourceType.containsType(":collection")) {
				if (resourceType
						.containsType("urn:ietf:params:xml:ns:carddav:addressbook")
						|| resourceType
								.containsType("http://groupdav.org/:vcard-collection")) {
					String displayName = null;
					if (resp.getProperty("displayname") != null) {
						DavStringProperty displayProperty = ((DavStringProperty) resp
								.getProperty("displayname"));
						displayName = displayProperty.getValue();
						Logger.v("org.dmfs.dav.CardDav", "addressbook found "
								+ displayName);
					}
					// The trailing slash makes this key match the form of the keys that the
					// home-set lookup adds to the same map.
					String url = resp.getUri().toString();
					if (!url.endsWith("/")) {
						url += "/";
					}
					if (TextUtils.isEmpty(displayName)) {
						// if displayname is not set, use the path-part.
						String path = resp.getUri().getPath();
						// At most one trailing slash is removed: "/u/contacts/" becomes
						// "/u/contacts", so the name is "contacts".
						path = path.substring(0, path.length()
								+ (path.endsWith("/") ? -1 : 0));
						displayName = path.substring(path.lastIndexOf("/") + 1);
					}
					addressbooks.put(url, displayName);
				}
			}
		}
		return true;
	}

}
