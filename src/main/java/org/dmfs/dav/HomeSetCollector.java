/*
 * Collects address book home set URLs from the depth-0 PROPFIND that getAddressbookHomeSet sends,
 * adding them to a set owned by that caller, which treats an empty set as no result. The
 * properties of each response are scanned, and every href in a home-set property is resolved
 * against that response's URI. Relative and absolute hrefs therefore both end up absolute, and the
 * set drops duplicates.
 */
package org.dmfs.dav;

import java.net.URI;
import java.util.Iterator;
import java.util.Set;

import org.dmfs.dav.multistatus.DavAddressbookHomeSet;
import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.dav.multistatus.DavResponse;
import org.dmfs.dav.multistatus.ResponseListener;

final class HomeSetCollector implements ResponseListener {
    final CardDavClient client;
    private final Set urls;

    HomeSetCollector(CardDavClient client, Set urls) {
        this.client = client;
        this.urls = urls;
    }

    @Override
    public boolean gotResponse(DavResponse resp) {
        URI resourcUri = resp.getUri();
        Iterator properties = resp.getPropertyIterator();
        while (properties.hasNext()) {
            DavProperty davProperty = (DavProperty) properties.next();
            if (davProperty instanceof DavAddressbookHomeSet) {
                DavAddressbookHomeSet homeSets = (DavAddressbookHomeSet) davProperty;
                if (homeSets != null) {
                    Set hrefs = homeSets.getAddressbookHomeSet();
                    for (Iterator i = hrefs.iterator(); i.hasNext();) {
                        String href = (String) i.next();
                        // A path-only href such as "/addressbooks/u/" keeps the scheme and host of
                        // the principal URI it was returned for.
                        URI resolvedHref = resourcUri.resolve(href);
                        urls.add(resolvedHref.toASCIIString());
                    }
                }
            }
        }
        return true;
    }
}
