/*
 * Receives each PROPFIND response that findAddressbooks asks for, either on an address book home
 * set (depth 1) or on the principal URL (depth 0). It records the responses that are address book
 * collections in a map shared with the caller. Each key is the response URI with a trailing slash,
 * and each value is the server's displayname or, when that is missing or empty, the last path
 * segment. Several home sets feed the same map, so a URL seen twice keeps the last name written.
 */
package org.dmfs.dav;

import android.text.TextUtils;

import java.util.Map;

import org.dmfs.dav.multistatus.DavStringProperty;
import org.dmfs.dav.multistatus.DavResourceType;
import org.dmfs.dav.multistatus.DavResponse;
import org.dmfs.dav.multistatus.ResponseListener;
import org.dmfs.logging.Logger;

final class AddressbookCollector implements ResponseListener {
    final CardDavClient client;
    private final Map addressbooks;

    AddressbookCollector(CardDavClient client, Map addressbooks) {
        this.client = client;
        this.addressbooks = addressbooks;
    }

    @Override
    public boolean gotResponse(DavResponse resp) {
        DavResourceType resourceType = (DavResourceType) resp.getProperty("resourcetype");
        if (resourceType != null) {
            Logger.v("org.dmfs.dav.CardDav", "resourcetypes " + TextUtils.join(" ", resourceType.getResourceTypes()));
            // A resource passes only if it is a collection, with either the namespaced or the bare
            // collection type, and also carries the CardDAV or the GroupDAV address book type.
            if (resourceType.containsType("DAV::collection") || resourceType.containsType(":collection")) {
                if (resourceType.containsType("urn:ietf:params:xml:ns:carddav:addressbook")
                        || resourceType.containsType("http://groupdav.org/:vcard-collection")) {
                    String displayName = null;
                    if (resp.getProperty("displayname") != null) {
                        DavStringProperty displayProperty = ((DavStringProperty) resp.getProperty("displayname"));
                        displayName = displayProperty.getValue();
                        Logger.v("org.dmfs.dav.CardDav", "addressbook found " + displayName);
                    }
                    String url = resp.getUri().toString();
                    if (!url.endsWith("/")) {
                        url += "/";
                    }
                    if (TextUtils.isEmpty(displayName)) {
                        // if displayname is not set, use the path-part.
                        String path = resp.getUri().getPath();
                        // One trailing slash is dropped before the last segment is taken:
                        // "/dav/contacts/" becomes "/dav/contacts", which gives "contacts"; a path
                        // of "/" gives an empty name.
                        path = path.substring(0, path.length() + (path.endsWith("/") ? -1 : 0));
                        displayName = path.substring(path.lastIndexOf("/") + 1);
                    }
                    addressbooks.put(url, displayName);
                }
            }
        }
        return true;
    }

}
