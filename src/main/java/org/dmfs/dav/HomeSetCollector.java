package org.dmfs.dav;

import java.net.URI;
import java.util.Iterator;
import java.util.Set;

import org.dmfs.dav.model.HrefSetProperty;
import org.dmfs.dav.model.PropertyFactory;
import org.dmfs.dav.model.ResourceEntry;
import org.dmfs.dav.model.ResponseCallback;

/**
 * Adds every CardDAV address book home set href found in the PROPFIND responses to the set
 * supplied by the caller.
 */
final class HomeSetCollector implements ResponseCallback {
    final CardDavClient client;
    private final Set urls;

    HomeSetCollector(CardDavClient client, Set urls) {
        this.client = client;
        this.urls = urls;
    }

    @Override
    public boolean onResponse(ResourceEntry resp) {
        URI resourcUri = resp.getUri();
        Iterator properties = resp.getProperties();
        while (properties.hasNext()) {
            PropertyFactory davProperty = (PropertyFactory) properties.next();
            if (davProperty instanceof HrefSetProperty) {
                HrefSetProperty homeSets = (HrefSetProperty) davProperty;
                if (homeSets != null) {
                    Set hrefs = homeSets.getHrefs();
                    for (Iterator i = hrefs.iterator(); i.hasNext();) {
                        String href = (String) i.next();
                        // Hrefs may be relative, so they are resolved against the responding
                        // resource. toASCIIString percent-encodes non-ASCII characters, so equal
                        // URLs match in the set.
                        URI resolvedHref = resourcUri.resolve(href);
                        urls.add(resolvedHref.toASCIIString());
                    }
                }
            }
        }
        return true;
    }
}
