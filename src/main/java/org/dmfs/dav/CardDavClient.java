package org.dmfs.dav;

import android.text.TextUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.HttpHostConnectException;
import org.dmfs.android.davpush.transport.SubscribeProperties;
import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.dav.acl.AclPropertyAliases;
import org.dmfs.dav.apple.AppleProperties;
import org.dmfs.dav.carddav.CardDavProperties;
import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.dav.exception.DavHttpException;
import org.dmfs.dav.exception.DavStatusException;
import org.dmfs.dav.methods.AddressBookMultiget;
import org.dmfs.dav.methods.DavDelete;
import org.dmfs.dav.methods.DavGet;
import org.dmfs.dav.methods.DavHead;
import org.dmfs.dav.methods.DavOptions;
import org.dmfs.dav.methods.DavPropFind;
import org.dmfs.dav.methods.DavPut;
import org.dmfs.dav.methods.DavSyncCollection;
import org.dmfs.dav.multistatus.DavStringProperty;
import org.dmfs.dav.multistatus.DavAddressbookHomeSet;
import org.dmfs.dav.multistatus.DavResourceType;
import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.dav.multistatus.ResponseListener;
import org.dmfs.dav.multistatus.Depth;
import org.dmfs.dav.multistatus.ResourceProperties;
import org.dmfs.dav.multistatus.Response;
import org.dmfs.dav.multistatus.WebDavProperties;
import org.dmfs.dav.props.PropertyAliases;
import org.dmfs.dav.resources.CardDavAddressbookResource;
import org.dmfs.http.RequestExecutor;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDir;
import org.dmfs.mimedir.Profile;
import org.dmfs.mimedir.ProfileFactory;
import org.dmfs.mimedir.UnfoldingLineReader;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.propfind.ResponseResult;
import org.dmfs.propfind.builder.PropertyRequestBuilder;
import org.dmfs.requests.ResponseHandlers;
import org.dmfs.requests.errors.AuthorizationException;
import org.dmfs.requests.errors.ConversionException;
import org.dmfs.requests.errors.NotFoundException;
import org.dmfs.requests.errors.ParsingException;
import org.dmfs.requests.errors.RetryException;
import org.dmfs.requests.types.PropertyRequest;
import org.dmfs.utils.StringUtils;
import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.types.StringValueType;

/**
 * CardDAV client.
 * 
 */
public final class CardDavClient extends DavClient
{

    private final static Pattern urlUnsafeChars = Pattern.compile("[^a-zA-Z0-9_\\.-]*");

    /**
     * The paths search for a CardDAV server.
     */
    protected final static String[] davPaths = new String[] {
        "/.well-known/carddav",
        // SOGo:
        "/SOGo/dav/",
        // other:
        "/groupdav.php/", "/dav/", "/carddav/", "/principals/", "/",
        // ownCloud:
        "/remote.php/dav/",
        "/owncloud/remote.php/dav/",
        "/remote.php/carddav/",
        "/owncloud/remote.php/carddav/"
    };

    /**
     * Urls to updated or newly added vCards
     */
    Set updatedUrls = new HashSet();

    /**
     * Urls to deleted vCards
     */
    Set deletedUrls = new HashSet();

    /**
     * Urls to added vCards
     */
    Set addedUrls = new HashSet();

    /**
     * eTags of updated and added vCards
     */
    Map etags = new HashMap();

    UnfoldingLineReader vCardParser = null;

    /**
     * multiget will return several vcards, which will be parsed here. They will then be returned on upcoming getCard() calls.
     */
    Map prefetchedCards = new HashMap();

    private DavOptions capabilities;

    private boolean initialSync = false;

    private String lastPath = null;

    private Set allowedNames = null;

    private boolean incrementalSync = false;

    boolean changed = false;

    private boolean pushEnabled = false;

    private int syncLimit = 0;

    /**
     * The sync-token of the last sync-collection REPORT.
     */
    String syncToken = null;


    /**
     * Creates a new client for the CardDAV server running at {@code serviceUri}
     * 
     * @param serviceUri
     *            the URI of the CardDAV service.
     */
    public CardDavClient(String serviceUri)
    {
        super(serviceUri);
        setUserAgent("CardDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip", null);
    }


    /**
     * Uploads with a conditional PUT and returns the new eTag, asking again with HEAD and then GET
     * when the PUT reply has no usable one. Throws IOException on a failed PUT.
     */
    private String uploadCard(String cardLocation, String etag, Profile card, boolean create)
        throws IOException, DavAuthException, DavException
    {
        DavPut method = new DavPut(baseUri.resolve(cardLocation));
        method.setEntity(new VCardEntity(card));
        method.setContentType("text/vcard; charset=utf-8");
        if (create)
        {
            // Conditional create: the If-None-Match precondition makes the server refuse the PUT
            // instead of replacing a card that already exists at this href.
            method.setIfNoneMatch();
        }
        else
        {
            // If-Match makes the server reject the update when the card changed since etag was
            // read, so changes made on the server are not overwritten.
            method.setIfMatch(etag);
        }
        if (execute(method))
        {
            etag = method.getEtag();
            String location = method.getLocation();
            // The server may store the card under another href; the HEAD and GET below go to that
            // Location.
            if (location != null)
            {
                cardLocation = location;
            }
            // This placeholder text counts as a missing eTag.
            String defaultEtag = "no etag returned";
            if (TextUtils.equals(defaultEtag, etag) || TextUtils.isEmpty(etag))
            {
                /*
                 * some servers don't return an eTag, although they should do so,
                 * we'll therefore send a head-request to get the etag
                 */
                DavHead headMethod = new DavHead(baseUri.resolve(cardLocation));
                if (execute(headMethod))
                {
                    etag = headMethod.getEtag();
                    if (TextUtils.isEmpty(etag))
                    {
                        Logger.v("org.dmfs.dav.CardDav", "could not get valid eTag!");
                        // If HEAD also gives no eTag, "1" is stored so the caller gets a non-empty
                        // value; this also skips the GET fallback below.
                        etag = "1";
                    }
                }
            }
            defaultEtag = "no etag returned by david webbox";
            // Also reached when the HEAD request itself failed and etag is still empty.
            if (TextUtils.equals(defaultEtag, etag) || TextUtils.isEmpty(etag))
            {
                DavGet getMethod = new DavGet(baseUri.resolve(cardLocation));
                if (execute(getMethod))
                {
                    HttpEntity entity = getMethod.getEntity();
                    if (entity != null)
                    {
                        // The body is only read for its headers; consuming it releases the
                        // connection.
                        entity.consumeContent();
                    }
                    etag = getMethod.getEtag();
                }
            }
        }
        else
        {
            throw new IOException("Error " + method.getStatusCode() + " during upload of \n" + card.toString());
        }

        return etag;
    }


    /**
     * Returns null when the request fails. Every response goes to callback.
     */
    private java.util.Iterator propfind(String path, int depth, ResponseListener callback)
        throws IOException, DavAuthException, DavException
    {
        // Collection URLs need the trailing slash; without it resolve() and the server treat the
        // last segment as a document.
        if (!path.endsWith("/"))
        {
            path += "/";
        }
        DavPropFind method = new DavPropFind(baseUri.resolve(path));
        method.setDepth(depth);
        method.addProperty((DavResourceType) DavProperty.makeProperty(DavResourceType.getPropertyName(),
            "DAV:"));
        method.addProperty((DavStringProperty) DavProperty.makeProperty("displayname"));
        method.setFilter(callback);
        return execute(method) ? method.getResponses() : null;
    }


    /**
     * Principals that are found take precedence: each is queried and all their home sets are
     * merged. Otherwise the candidate paths are tried in order, and the first non-empty home set
     * wins. Never returns null; an empty set means nothing was found.
     */
    private Set getAddressbookHomeSets(List urls)
        throws IOException, DavAuthException, DavException
    {
        Set homesets = new HashSet();

        Set currentUserPrincipals = findCurrentUserPrincipals(urls);
        if (currentUserPrincipals != null && currentUserPrincipals.size() > 0)
        {
            for (Object currentUrl : currentUserPrincipals)
            {
                try
                {
                    Set homeset = getAddressbookHomeSet((String) currentUrl);
                    if (homeset != null)
                    {
                        homesets.addAll(homeset);
                    }
                }
                catch (NoHttpResponseException e)
                {
                    // One principal that does not answer does not stop the others.
                    Logger.e("org.dmfs.dav.CardDav", "no response during getAddressbookHomeSet");
                }
            }
            return homesets;

        }

        if (urls == null)
        {
            // A null list falls back to the built-in candidate paths.
            urls = Arrays.asList(davPaths);
        }
        for (String currentPath : (List<String>) urls)
        {
            Logger.v("org.dmfs.dav.CardDav", " getAddressBook from " + currentPath);
            // Only NoHttpResponseException and DavException move on to the next path; other
            // IOExceptions and DavAuthException abort the whole search.
            try
            {
                Set homeset = getAddressbookHomeSet(currentPath);
                if (homeset != null)
                {
                    homesets.addAll(homeset);
                    // Stop at the first path that yields home sets.
                    return homesets;
                }
            }
            catch (NoHttpResponseException e)
            {
            }
            catch (DavException e)
            {
                // try the next path
            }

        }
        return homesets;
    }


    /**
     * Depth 0, so only the resource at path itself is asked. Returns null both when the request
     * fails and when no home set was reported, so callers cannot tell these apart.
     */
    private Set getAddressbookHomeSet(String path)
        throws IOException, DavAuthException, DavException
    {
        if (!path.endsWith("/"))
        {
            path += "/";
        }
        DavPropFind method = new DavPropFind(baseUri.resolve(path));
        Logger.v("org.dmfs.dav.CardDav", "get addressbooks " + path);

        method.setDepth(0);
        Set homesets = new HashSet();
        method.addProperty((DavAddressbookHomeSet) DavProperty.makeProperty(
            DavAddressbookHomeSet.getPropertyName(), "urn:ietf:params:xml:ns:carddav"));
        method.setFilter(new HomeSetCollector(this, homesets));

        return !execute(method) ? null : (homesets.size() > 0 ? homesets : null);
    }


    /**
     * Sends a Sync-Aollection method to the server, filling the resources {@link #updatedUrls}, {@link #deletedUrls} and {@link #addedUrls}.
     * 
     * @param synctoken
     *            The sync token identifying the state of the client.
     * @throws IOException
     *             if any I/O error occurs.
     * @throws DavException
     *             if anything goes wrong that isn't explicitely covered by the other exceptions.
     * @throws DavAuthException
     *             if authentification fails.
     */
    private void syncCollection(String synctoken) throws IOException, DavAuthException, DavException
    {
        // Results of the previous run are dropped before new responses are collected.
        updatedUrls.clear();
        deletedUrls.clear();
        addedUrls.clear();
        DavSyncCollection method = new DavSyncCollection(baseUri);
        method.setDepthOne();
        // sync() passes null after a rejected token and then treats the result as an initial sync.
        method.setSyncToken(synctoken);
        method.setLimit(syncLimit);
        method.addProperty(DavProperty.makeProperty("getetag"));
        method.addProperty(DavProperty.makeProperty("getcontenttype"));

        method.setFilter(new SyncResponseCollector(this, synctoken));

        if (!execute(method))
        {
            // sync() matches the method name "sync-collection" to choose its fallbacks. Keep this
            // name in step with those checks.
            throw new DavStatusException(method.getStatusCode(), "sync-collection",
                method.getResponseBody());
        }
        Logger.v("org.dmfs.dav.CardDav", "sync-token: " + method.getSyncToken());
        // The token is replaced only after a successful request; a failure throws first and keeps
        // the old one.
        syncToken = method.getSyncToken();
        Logger.v("org.dmfs.dav.CardDav", "received " + deletedUrls.size() + " deletes and  "
            + (updatedUrls.size() + addedUrls.size()) + " updates");
    }


    /**
     * Uses a Properties request to get all the records and their ETags at once. The result is stored in the resources {@link #updatedUrls}, and
     * {@link #addedUrls}.
     * 
     * @throws IOException
     *             if any I/O error occurs.
     * @throws DavException
     *             if anything goes wrong that isn't explicitely covered by the other exceptions.
     * @throws DavAuthException
     *             if authentification fails.
     */
    private void fetchAllEtags() throws IOException, DavAuthException, DavException
    {
        updatedUrls.clear();
        deletedUrls.clear();
        addedUrls.clear();
        DavPropFind method = new DavPropFind(baseUri);
        // Depth 1 lists the collection and its direct members with their eTags in one request.
        method.setDepth(1);
        method.addProperty(DavProperty.makeProperty("getetag"));
        method.addProperty(DavProperty.makeProperty("getcontenttype"));
        // A property name that changes every millisecond makes each request unique, so the server
        // cannot answer from a cache.
        if (baseUri.getHost().endsWith("yahoo.com"))
        {
            // define a random property to avoid caching on the server side
            method.addProperty(DavProperty.makeProperty("cache-void-" + System.currentTimeMillis(),
                "org.dmfs"));
        }
        method.setFilter(new PropfindCollector(this));
        if (!execute(method))
        {
            // The method name "PROPFIND" never matches sync()'s sync-collection fallbacks. Such a
            // failure only goes through the 5xx retry.
            throw new DavStatusException(method.getStatusCode(), "PROPFIND",
                method.getResponseBody());
        }
        Logger.v("org.dmfs.dav.CardDav", "received " + updatedUrls.size() + " items");
    }


    /**
     * Returns the value of the first header with the given name of the last OPTIONS response.
     * 
     * @param name
     *            the name of the header.
     * @return the header value or <code>null</code> if there is no such header.
     */
    public final String getResponseHeader(String name)
    {
        // Only the first header of that name is used. Null before connect() has run, or when
        // the header is absent.
        String value = null;
        if (this.capabilities != null)
        {
            List headers = this.capabilities.getResponseHeaders(name);
            if (headers != null && headers.size() != 0)
            {
                value = ((Header) headers.get(0)).getValue();
            }
        }
        return value;
    }


    /**
     * Updates an existing vCard on the server.
     * 
     * @param href
     *            the href of the vCard.
     * @param etag
     *            the eTag the vCard must match.
     * @param card
     *            the new content.
     * @return the new eTag of the vCard.
     * @throws IOException
     * @throws DavAuthException
     * @throws DavException
     */
    public final String updateCard(String href, String etag, Profile card)
        throws IOException, DavAuthException, DavException
    {
        return uploadCard(href, etag, card, false);
    }


    /**
     * Creates a new vCard on the server.
     * 
     * @param href
     *            the href of the new vCard.
     * @param card
     *            the content.
     * @return the eTag of the new vCard.
     * @throws IOException
     * @throws DavAuthException
     * @throws DavException
     */
    public final String createCard(String href, Profile card)
        throws IOException, DavAuthException, DavException
    {
        return uploadCard(href, null, card, true);
    }


    /**
     * Fetches the given vCards with a single multiget request. The results are returned by upcoming {@link #getCard(String)} calls.
     * 
     * @param hrefs
     *            the hrefs of the vCards to fetch.
     */
    public final void fetchCards(List hrefs)
    {
        if (hrefs != null && hrefs.size() != 0)
        {
            Logger.v("org.dmfs.dav.CardDav", "multiget called");
            // Earlier prefetched cards are dropped only when a new non-empty list arrives; a null
            // or empty list keeps them.
            prefetchedCards.clear();
            AddressBookMultiget method = new AddressBookMultiget(baseUri);
            method.addProperty(DavProperty.makeProperty("getetag"));
            method.addProperty(DavProperty.makeProperty("address-data", "urn:ietf:params:xml:ns:carddav"));
            method.addHrefs(hrefs);
            method.setFilter(new MultigetCollector(this));
            // Failures are only printed. Cards that did not arrive are later downloaded one by one
            // by getCard().
            try
            {
                execute(method);
            }
            catch (ClientProtocolException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (DavException e)
            {
                e.printStackTrace();
            }
            catch (DavAuthException e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Enables or disables requesting the push properties in {@link #fetchAddressbook()}.
     * 
     * @param enabled
     *            <code>true</code> to request the push properties.
     */
    public final void setPushEnabled(boolean enabled)
    {
        pushEnabled = enabled;
    }


    /**
     * Sends an OPTIONS request to the service and checks whether it is a CardDAV address book.
     * 
     * @return <code>true</code> if the server announces CardDAV support.
     * @throws IOException
     * @throws DavAuthException
     * @throws DavException
     */
    public final boolean connect() throws IOException, DavAuthException, DavException
    {
        // Each call replaces the stored OPTIONS result that getResponseHeader() and
        // hasAccessControl() read.
        capabilities = new DavOptions(baseUri);
        boolean success = execute(capabilities);
        if (success && capabilities.isRootPath())
        {
            Logger.i("org.dmfs.dav.CardDav", "no DAV headers found - checking for Zimbra 'shared resources bug'");
            String rawPath = baseUri.getRawPath();
            // The parent is tried only when the raw path has at least two slashes. For "/a/b/" the
            // first slash is at 0 and the last at 4; "/" has no parent to try.
            if (rawPath != null && rawPath.indexOf("/") != rawPath.lastIndexOf("/"))
            {
                // retry with the parent collection
                URI uri = baseUri.resolve("..");
                // Resolving ".." against a path ending in "/" gives the parent collection, e.g.
                // "/a/b/" -> "/a/".
                capabilities = new DavOptions(uri);
                success = execute(capabilities);
                if (success)
                {
                    Logger.i("org.dmfs.dav.CardDav", "Workaround for Zimbra 'shared resources bug' triggered!");
                }
            }
        }
        // There are three grounds for acceptance. One is an address book DAV feature plus class 1
        // and PROPFIND. Another is the listed calendar features together with both path fragments.
        // The last is a raw path of exactly the matched shape, whatever the headers say. && binds
        // tighter than ||, so success is required for all three.
        return success
            && ((capabilities.hasDavFeature("addressbook") || capabilities.hasDavFeature("addressbook-access"))
                && capabilities.hasDavFeature("1") && capabilities.allows("PROPFIND")
                || capabilities.hasDavFeature("1") && capabilities.hasDavFeature("2")
                && capabilities.hasDavFeature("calendar-access") && capabilities.hasDavFeature("calendar-schedule")
                && baseUri.getPath().contains("/SOGo/dav/") && baseUri.getPath().contains("/Contacts/")
                || baseUri.getRawPath().matches("^/SOGo/dav/[^/]+/Contacts/[^/]+/$"));
    }


    /**
     * <p>
     * Collects and returns all available CardDAV addressbooks from a CardDAV-server (RFC 6352).
     * </p>
     * <p>
     * The display-name is retrieved, but sometimes not set. In that case the last path segment of the addressbook url is used.
     * </p>
     *
     * @param principalUrl
     *            the principal url to start the search at, may be empty.
     * @return a map of addressbook urls to display names or null if none are found
     * @throws IOException
     * @throws DavAuthException
     * @throws DavException
     */
    public final Map findAddressbooks(String principalUrl)
        throws IOException, DavAuthException, DavException
    {
        // Order matters: when no principal is found, the earliest candidate that yields home sets
        // wins.
        ArrayList davLocations = new ArrayList(Arrays.asList(davPaths));
        // put principal to the head of the list
        if (!TextUtils.isEmpty(principalUrl))
        {
            // add a trailing slash if required
            davLocations.add(0, principalUrl.endsWith("/") ? principalUrl : principalUrl + "/");

            // Example: "/x/carddav/u1/" also adds "/x/carddav/" at index 1; 8 is the length of
            // "carddav/".
            if (!principalUrl.endsWith("carddav/") && principalUrl.contains("carddav/"))
            {
                davLocations.add(1,
                    principalUrl.substring(0, principalUrl.indexOf("carddav/") + 8));
            }
            // 12 is the length of "carddav.php/": "/x/carddav.php/u1/" adds "/x/carddav.php/". It
            // is also inserted at index 1, so it lands ahead of a carddav/ prefix added above.
            if (!principalUrl.endsWith("carddav.php/") && principalUrl.contains("carddav.php/"))
            {
                davLocations.add(1,
                    principalUrl.substring(0, principalUrl.indexOf("carddav.php/") + 12));
            }
            else if (!principalUrl.endsWith(".php/") && principalUrl.contains(".php/"))
            {
                // 5 is the length of ".php/": "/x/y.php/u1/" adds "/x/y.php/".
                davLocations.add(1,
                    principalUrl.substring(0, principalUrl.indexOf(".php/") + 5));
            }
        }

        Set homeSets = getAddressbookHomeSets(davLocations);

        if (homeSets != null)
        {

            Map addressbooks = new HashMap();
            int depth = 1;
            // With no home set, principalUrl itself is queried at depth 0 as a possible address
            // book.
            if (homeSets.size() == 0)
            {
                // so the href is pointing to an addressbook?
                depth = 0;
                homeSets.add(principalUrl);

            }
            for (Object currentUrl : homeSets)
            {
                Logger.v("org.dmfs.dav.CardDav", "Addressbookhomeset " + currentUrl);
                this.propfind((String) currentUrl, depth, new AddressbookCollector(this, addressbooks));
            }
            boolean observeRootUrl = true;
            // observeRootUrl stays true only if no found address book path starts with
            // principalUrl, including when none were found. An unparsable URL ends the check and
            // suppresses the extra lookup. An empty principalUrl is a prefix of every path.
            for (Object currentUrl: addressbooks.keySet()){
                try
                {
                    if (!new URI((String)currentUrl).getRawPath().startsWith(principalUrl))
                    {
                        continue;
                    }
                    observeRootUrl = false;
                }
                catch (URISyntaxException e)
                {
                    observeRootUrl = false;
                }
                break;
            }
            
            // additionally collect all addressbooks which might be in the principleUrl
            if (observeRootUrl)
            {
                Logger.i("org.dmfs.dav.CardDav","additionally looking for address book in "+principalUrl);
                try
                {
                    // Depth 0 checks only the principal resource itself; a failure leaves the
                    // books already found untouched.
                    this.propfind(principalUrl, 0, new RootAddressbookCollector(this, addressbooks));
                }
                catch (Exception e)
                {
                    // this lookup is optional, failures are ignored
                }
            }
            
            return addressbooks;
        }

        return null;

    }


    /**
     * Checks if the server supports ACL (RFC 3744).
     * 
     * @return true if the server supports ACL, which means we are able to retrieve permissions and ownership information form the resources available on the
     *         server.
     */
    public final boolean hasAccessControl()
    {
        // capabilities is only set by connect(), so that call must come first.
        return this.capabilities.hasDavFeature("access-control");
    }


    /**
     * Updates the current addressbook resource by getting an up to date version from the server.
     * 
     * @return the updated version of the addressbook.
     * @throws IOException
     * @throws DavException
     *             if the server returns an error.
     * @throws DavHttpException
     *             if a none 2xx HTTP-Status code is returned
     */
    public final CardDavAddressbookResource fetchAddressbook() throws IOException, DavHttpException,
        DavException
    {
        // Depth zero: only properties of the address book collection itself are requested.
        final PropertyRequestBuilder propertyRequestBuilder = new PropertyRequestBuilder(
            cache, Depth.zero);

        // add properties and request:

        // request resource type
        propertyRequestBuilder.add(WebDavProperties.resourceType);

        propertyRequestBuilder.add(CardDavProperties.addressData);

        // request supported meta data
        propertyRequestBuilder.add(PropertyAliases.supportedReportSetProperty);

        // request addressbook-specific data
        propertyRequestBuilder.add(AppleProperties.ctag);

        // request the sync-token for sync-collection
        propertyRequestBuilder.add(ResourceProperties.syncToken);

        // request ACL data
        propertyRequestBuilder.add(AclPropertyAliases.currentUserPrivilegeSet);

        // request push subscription properties
        if (pushEnabled)
        {
            propertyRequestBuilder
                .add(SubscribeProperties.subscribeUrl, 
                    SubscribeProperties.supportedTransportSet,
                    SubscribeProperties.topic);
        }
        // Same per-request property name as in fetchAllEtags(), as a Property that is not registered.
        if (baseUri.getHost().endsWith("yahoo.com"))
        {
            // define a random property to avoid caching on the server side
            propertyRequestBuilder.add(new Property(
                QName
                    .get("http://vendor.example/ns/", "cache-void-" + System.currentTimeMillis()),
                StringValueType.INSTANCE));
        }

        final RequestExecutor requestExecutor = new RequestExecutor(this.httpClient);

        // loop that retries on retryable errors
        for (int i = 3;; --i)
        {
            try
            {
                ResponseResult responseResult = (ResponseResult) requestExecutor
                    .execute(baseUri, new PropertyRequest(
                        propertyRequestBuilder),
                        ResponseHandlers.create());

                // parse properties

                // throw an exception if there are no responses in the server's repsonse
                if (responseResult.hasResponses())
                {
                    Response response = responseResult
                        .getResponse();
                    // The response is taken out before the result is closed.
                    responseResult.close();
                    return new CardDavAddressbookResource(response);
                }
                else
                {
                    // An empty multistatus counts as a protocol error and is not retried.
                    responseResult.close();
                    throw new ClientProtocolException(
                        "no reponses in server response");
                }
            }
            catch (ParsingException e)
            {
                throw new ClientProtocolException("can't get addressbook info", e);
            }
            catch (ConversionException e)
            {
                throw new ClientProtocolException("can't get addressbook info", e);
            }
            catch (NotFoundException e)
            {
                throw new DavHttpException("addressbook at " + baseUri + " not found");
            }
            catch (AuthorizationException e)
            {
                throw new DavException("authorization failed", e);
            }
            catch (RetryException e)
            {
                if (i == 0)
                {
                    throw new DavStatusException(e.getStatus(), "get addressbook info",
                        e.getMessage());
                }
            }
        }
    }


    @Override
    public final boolean hasPrincipal(String href)
    {
        // A null or empty allow-list means every href is accepted.
        return allowedNames == null || allowedNames.size() == 0 || allowedNames.contains(href);
    }


    /**
     * Deletes the vCard from the service.
     * 
     * @param href
     *            The href URI of the vCard to delete.
     * @throws IOException
     *             if any I/O error occurs.
     * @throws DavException
     *             if anything goes wrong that isn't explicitely covered by the other exceptions.
     * @throws DavAuthException
     *             if authentification fails.
     */
    public final void deleteCard(String href) throws IOException, DavAuthException, DavException
    {
        if (!TextUtils.isEmpty(href))
        {
            DavDelete method = new DavDelete(baseUri.resolve(href));
            // The DELETE status is not inspected here; only exceptions from execute() reach the
            // caller.
            execute(method);
        }
    }


    /**
     * @return <code>true</code> if there are any changes on the server side, <code>false</code> otherwise.
     */
    public final boolean hasChanges()
    {
        return changed;
    }


    /**
     * @return an iterator over deleted vCard hrefs.
     */
    public final Iterator getDeletedUrls()
    {
        return deletedUrls.iterator();
    }


    /**
     * Returns the vCard with the given href, either from the prefetched cards or from the server.
     * 
     * @param href
     *            the href of the vCard to retrieve.
     * @return A {@link VCard} instance or <code>null</code> if the vCard could not be retrieved.
     * @throws IOException
     *             if any I/O error occurs.
     * @throws DavException
     *             if anything goes wrong that isn't explicitly covered by the other exceptions.
     * @throws DavAuthException
     *             if authentification fails.
     */
    public final VCard getCard(String href) throws IOException, DavAuthException, DavException
    {
        VCard card;
        if (prefetchedCards.containsKey(href))
        {
            // Removing the entry serves each prefetched card once; a second call for the same href
            // downloads it.
            card = (VCard) prefetchedCards.remove(href);
        }
        else
        {
            int statusCode;
            boolean success;
            DavGet method = new DavGet(baseUri.resolve(href));
            success = execute(method);
            statusCode = method.getStatusCode();
            if (success)
            {
                try
                {
                    // The reader is built on the first download and reused through setInput()
                    // afterwards.
                    if (vCardParser == null)
                    {
                        vCardParser = new UnfoldingLineReader(method.getContent(),
                            "UTF-8",
                            (SyncAdapter.noSplitTypes ? MimeDir.NO_SPLIT_TYPES : 0) | 0x1f);
                    }
                    else
                    {
                        vCardParser.reset(method.getContent());
                    }
                    card = (VCard) ProfileFactory.getProfileInstance(vCardParser,
                        (SyncAdapter.noSplitTypes ? MimeDir.NO_SPLIT_TYPES : 0) | 0x1f);
                    if (card != null)
                    {
                        card.setEtag(StringUtils.unquote(method.getEtag()));
                        // The body must be consumed to release the connection, even after parsing.
                        method.getEntity().consumeContent();
                        return card;
                    }
                }
                catch (Exception e1)
                {
                    // Any failure while reading or parsing is logged, and getCard() returns null
                    // instead of throwing.
                    Logger.v("org.dmfs.dav.CardDav", e1.getMessage());
                    e1.printStackTrace();
                }
            }

            card = null;

            // Release the connection on every path that returns null.
            if (method.getEntity() != null)
            {
                method.getEntity().consumeContent();
            }
        }
        return card;
    }


    /**
     * @param href
     *            the href of the card to retrieve the etag for.
     * @return the eTag of the specified card or null if it is not known.
     */
    public final String getEtag(String href)
    {
        // Null for hrefs not reported by the last listing.
        return (String) etags.get(href);
    }


    /**
     * @return the hrefs of the vCards which have been added or changed on the server.
     */
    public final java.util.Iterator getUpdatedUrls()
    {
        // These are iterators over live sets. The next sync() or reset() clears them, and a
        // HashSet iterator fails on changes made during iteration.
        return updatedUrls.iterator();
    }


    /**
     * @return the hrefs of the vCards which have been added on the server.
     */
    public final java.util.Iterator getAddedUrls()
    {
        return addedUrls.iterator();
    }


    /**
     * Sync.
     * 
     * @param synctoken
     *            the synctoken
     * @throws IOException
     *             if any I/O error occurs.
     * @throws DavException
     *             if anything goes wrong that isn't explicitely covered by the other exceptions.
     * @throws DavAuthException
     *             if authentification fails.
     */
    public final void sync(String synctoken) throws IOException, DavAuthException, DavException
    {

        // At most five attempts: each failure decrements retry, and the fifth throws. Statuses
        // below 500 are thrown on the first failure.
        int retry = 5;
        do
        {
            DavStatusException error;
            // A null token means sync-collection is not used and a full eTag listing is done. An
            // empty token asks sync-collection for an initial listing.
            if (synctoken != null)
            {
                try
                {
                    Logger.v("org.dmfs.dav.CardDav", "using sync-collection");
                    syncCollection(synctoken);
                    // An empty token asks for everything, so that result counts as initial, not
                    // incremental.
                    initialSync = TextUtils.isEmpty(synctoken);
                    incrementalSync = !initialSync;
                    break;
                }
                catch (DavStatusException e)
                {
                    try
                    {
                        // the sync token was rejected: start over with an initial sync
                        if (!TextUtils.isEmpty(synctoken)
                            && (e.status == HttpStatus.SC_FORBIDDEN
                            && (e.getMessage() == null || !e.getMessage().contains("number-of-matches-within-limits"))
                            || e.status == HttpStatus.SC_PRECONDITION_FAILED || e.status == HttpStatus.SC_BAD_REQUEST)
                            && "sync-collection".equals(e.method))
                        {
                            // Only a non-empty token rejected with 412, 400 or 403 restarts from
                            // scratch. A 403 whose body mentions number-of-matches-within-limits
                            // is excluded and falls through to the limit check below.
                            Logger.v("org.dmfs.dav.CardDav",
                                "sync-collection failed: trying initial sync");
                            syncCollection(null);
                            initialSync = true;
                            incrementalSync = false;
                            break;
                        }
                        // A retry without limit happens only if a limit was set and
                        // sync-collection got 507 or 403. Otherwise the exception is caught just
                        // below and counts as a failed attempt.
                        if (syncLimit <= 0
                            || e.status != 507 && e.status != HttpStatus.SC_FORBIDDEN
                            || !"sync-collection".equals(e.method))
                        {
                            throw e;
                        }
                        Logger.v("org.dmfs.dav.CardDav",
                            "sync-collection failed with insufficient storage space, trying again without limit");
                        syncLimit = 0;
                        syncCollection(synctoken);
                        initialSync = TextUtils.isEmpty(synctoken);
                        incrementalSync = !initialSync;
                        break;
                    }
                    catch (DavStatusException e2)
                    {
                        error = e2;
                    }
                }
                catch (HttpHostConnectException e)
                {
                    try
                    {
                        Throwable cause = e.getCause();
                        // Only a refused connection (ECONNREFUSED in the cause message) falls back
                        // to a full listing. Other connect failures propagate unchanged.
                        if (cause != null
                            && cause instanceof ConnectException && cause.getMessage() != null
                            && cause.getMessage().contains("ECONNREFUSED"))
                        {
                            Logger.v("org.dmfs.dav.CardDav", "sync-collection refused - falling back to full sync");

                            fetchAllEtags();
                            initialSync = true;
                            // This run did not use sync-collection, so no token from it is kept.
                            syncToken = null;
                            incrementalSync = false;
                            break;
                        }
                        throw e;
                    }
                    catch (DavStatusException e2)
                    {
                        error = e2;
                    }
                }
            }
            else
            {
                try
                {
                    Logger.v("org.dmfs.dav.CardDav", "sync-collection not supported - falling back to full sync");

                    fetchAllEtags();
                    incrementalSync = false;
                    break;
                }
                catch (DavStatusException e)
                {
                    error = e;
                }
            }

            // error is set here: every path that neither breaks nor throws assigns it.
            if (--retry <= 0 || error.status < 500)
            {
                throw error;
            }
            Logger.i("org.dmfs.dav.CardDav",
                "Server error, retrying " + retry + "times", error);

        } while (true);

    }


    /**
     * Removes all URL-unsafe characters from the given filename and resolves the result against the base URI.
     * 
     * @param filename
     *            The filename to sanitize.
     * @return the resolved URL of the sanitized filename.
     */
    public final String resolveUrl(String filename)
    {
        // Example: "my card?.vcf" becomes "mycard.vcf" before it is resolved against the base URI.
        return baseUri.resolve(CardDavClient.urlUnsafeChars.matcher(filename).replaceAll(""))
            .toString();
    }


    /**
     * Resets the client's resources which carry the results of the last sync operation.
     */
    public final void reset()
    {
        updatedUrls.clear();
        deletedUrls.clear();
        addedUrls.clear();
        // After reset, isIncremental() reports true until the next sync() sets the flags.
        initialSync = false;
        incrementalSync = true;
    }


    /**
     * @return <code>true</code> if the last sync was an incremental sync that didn't start from scratch.
     */
    public final boolean isIncremental()
    {
        // False whenever the last sync started without a usable token.
        return incrementalSync && !initialSync;
    }
}
