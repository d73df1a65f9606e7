/*
 * Implements a CardDAV client on top of Dav, covering server discovery, address book listing,
 * change detection and vCard upload and download. checkUrl or checkAuth store an OPTIONS result
 * that hasAcl and checkHeader read afterwards. Discovery runs from principals to address book home
 * sets, then to collections whose resource type marks them as address books. getAddressbookInfo
 * fills the report, ctag and privilege state, and loadResourceUpdates reads that report set to
 * pick between sync-collection and a plain PROPFIND listing; either path fills the new, changed
 * and removed sets and the etag map. multiget prefills a parsed-vCard cache that receiveVCard
 * drains before it falls back to a single GET.
 */
package org.dmfs.dav;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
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

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.HttpHostConnectException;
import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavStatusException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.dav.methods.CardDavReportAddressBookMultiget;
import org.dmfs.dav.methods.DavDelete;
import org.dmfs.dav.methods.DavGet;
import org.dmfs.dav.methods.DavHead;
import org.dmfs.dav.methods.DavOptions;
import org.dmfs.dav.methods.DavPropFind;
import org.dmfs.dav.methods.DavPut;
import org.dmfs.dav.methods.DavReportSyncCollection;
import org.dmfs.dav.multistatus.DavAddressbookHomeSet;
import org.dmfs.dav.multistatus.DavCurrentUserPrivilegeSetProperty;
import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.dav.multistatus.DavResourceType;
import org.dmfs.dav.multistatus.DavResponse;
import org.dmfs.dav.multistatus.DavStringProperty;
import org.dmfs.dav.multistatus.DavSupportedReportSetProperty;
import org.dmfs.dav.multistatus.ResponseListener;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.Profile;
import org.dmfs.mimedir.ProfileFactory;
import org.dmfs.mimedir.UnfoldingLineReader;
import org.dmfs.mimedir.exceptions.InvalidFormatException;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.utils.StringUtils;

/**
 * Most state lives in instance fields and is rebuilt by each discovery or sync call, so one
 * instance serves one collection at a time: the one at mBaseUrl.
 */
public class CardDav extends Dav
{
	private static final String TAG = "org.dmfs.dav.CardDav";

	public final static String NAMESPACE = "urn:ietf:params:xml:ns:carddav";

	/**
	 * Candidate paths, probed in this order, when no principal URL is found. getAddressbooks also
	 * starts its candidate list from these and puts the user-given path in front.
	 */
	protected final static String[] WELL_KNOWN_ADDRESSES = { "/.well-known/carddav", "/SOGo/dav/", "/groupdav.php/", "/dav/", "/carddav/", "/principals/", "/",
			"/remote.php/carddav/", "/owncloud/remote.php/carddav/" };

	public static final String AUTHTOKEN_TYPE = "org.dmfs.dav.CardDav";
	public final static String USER_AGENT = "CardDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip";

	/**
	 * Last OPTIONS request sent by checkUrl or checkAuth; null before either runs, so hasAcl must
	 * not be called until one of them has.
	 */
	private DavOptions mOptions;

	/**
	 * Report names from the supported-report-set of the last getAddressbookInfo call;
	 * loadResourceUpdates reads it to choose the sync strategy.
	 */
	private Set<String> mReports = new HashSet<String>();

	/**
	 * These three sets hold the outcome of the most recent listing. Each listing method clears
	 * them before it starts, so they never mix results from two runs.
	 */
	private Set<String> mNewResources = new HashSet<String>();
	private Set<String> mRemovedResources = new HashSet<String>();
	private Set<String> mChangedResources = new HashSet<String>();
	/**
	 * URL-to-etag map filled by both listing methods. It is never cleared, so entries from earlier
	 * runs stay until they are overwritten.
	 */
	private Map<String, String> mEtags = new HashMap<String, String>();
	/**
	 * One parser created on first use and then reused through reset by both receiveVCard and
	 * multiget.
	 */
	private UnfoldingLineReader mReader = null;

	/**
	 * Parsed vCards keyed by response URI string. multiget fills it, and receiveVCard removes each
	 * entry as it serves it, so every cached card is returned at most once.
	 */
	private Map<String, VCard> vcardCache = new HashMap<String, VCard>();

	/**
	 * Read together with mIsDiff in reportsDiff; set when the last listing covered the whole
	 * collection.
	 */
	private boolean wasFullSync = false;

	private String mCTag = null;

	private final static int VCARD_SIZE_LIMIT = 512 * 1024;

	/**
	 * Null means the privileges are unknown; hasPrivilege then grants everything.
	 */
	private Set<String> mPrivileges = null;
	private boolean mIsDiff = false;

	public CardDav(String domain)
	{
		// The domain goes to Dav, which sets up mBaseUrl used by every request below; the fixed
		// user agent is applied to all requests.
		super(domain);
		setUserAgent(USER_AGENT);
	}

	@Override
	public boolean checkUrl() throws ClientProtocolException, IOException, DavException, DavAuthException
	{
		// Whether the base URL is usable comes from one OPTIONS request, possibly repeated on the
		// parent collection.
		mOptions = new DavOptions(mBaseUrl);
		boolean result = executeRequest(mOptions);

		if (result && mOptions.looksLikeZimbraShared())
		{
			/*
			 * Zimbra shared resources don't return DAV headers for the shared URLs, so try the parent collection.
			 */

			Logger.i(TAG, "no DAV headers found - checking for Zimbra 'shared resources bug'");
			String path = mBaseUrl.getRawPath();
			// At least two slashes are needed for a parent to exist: "/a/b/" resolves ".." to
			// "/a/", while "/" has a single slash and skips the retry.
			if (path != null && path.indexOf("/") != path.lastIndexOf("/"))
			{
				URI tempURL = mBaseUrl.resolve("..");
				mOptions = new DavOptions(tempURL);
				result = executeRequest(mOptions);
				if (result)
				{
					Logger.i(TAG, "Workaround for Zimbra 'shared resources bug' triggered!");
				}
			}
		}

		// Accepts any one of three cases: a CardDAV capability with DAV class 1 and PROPFIND; a
		// calendar-capable server whose path contains both "/SOGo/dav/" and "/Contacts/"; or a
		// path exactly matching the "/SOGo/dav/<x>/Contacts/<y>/" pattern.
		return result && //
				((mOptions.hasDavCapability("addressbook") || mOptions.hasDavCapability("addressbook-access")) && mOptions.hasDavCapability("1")
				&& mOptions.hasMethod("PROPFIND")
				|| mOptions.hasDavCapability("1") && mOptions.hasDavCapability("2") && mOptions.hasDavCapability("calendar-access")
				&& mOptions.hasDavCapability("calendar-schedule") && mBaseUrl.getPath().contains("/SOGo/dav/") && mBaseUrl.getPath().contains("/Contacts/")
				// support SoGo
				|| mBaseUrl.getRawPath().matches("^/SOGo/dav/[^/]+/Contacts/[^/]+/$"));
	}

	@Override
	public boolean checkAuth() throws ClientProtocolException, IOException, DavException, DavAuthException
	{
		// Sends a bare OPTIONS request and reports only whether it succeeded, which also refreshes
		// mOptions for checkHeader and hasAcl.
		mOptions = new DavOptions(mBaseUrl);
		return executeRequest(mOptions);
	}

	/**
	 * Returns the first value of the named header from the last OPTIONS response, or null if no
	 * OPTIONS was sent or the header is absent.
	 */
	public String checkHeader(String name)
	{
		String result = null;
		if (mOptions != null)
		{
			List<Header> list = mOptions.getResponseHeaders(name);
			if (list != null && list.size() != 0)
				result = list.get(0).getValue();
		}
		return result;
	}

	/**
	 * Returns null both when the request fails and when the server names no home set, so callers
	 * can't tell the two apart.
	 */
	public Set<String> getAddressbookHomeSet(String principalHome) throws ClientProtocolException, IOException, DavException,
			DavAuthException
	{
		// Without the trailing slash, resolve would treat the last segment as a file; for example,
		// "/principals/user" becomes "/principals/user/".
		if (!principalHome.endsWith("/"))
			principalHome += "/";
		DavPropFind propfind = new DavPropFind(mBaseUrl.resolve(principalHome));
		Logger.v(TAG, "get addressbooks " + principalHome);

		// Depth 0 asks only about the principal itself, not its children.
		propfind.setDepth(0);
		final Set<String> result = new HashSet<String>();
		DavAddressbookHomeSet prop = (DavAddressbookHomeSet) DavProperty.makeProperty(DavAddressbookHomeSet.getPropertyName(), NAMESPACE);
		propfind.requestProperty(prop);
		// The anonymous listener adds into result through this alias while the PROPFIND response
		// is parsed.
		final Set<String> collected = result;
		propfind.setResponseListener(new ResponseListener()
		{
			@Override
			public boolean gotResponse(DavResponse resp)
			{
				Iterator<DavProperty> iter = resp.getPropertyIterator();
				while (iter.hasNext())
				{
					DavProperty prop = iter.next();
					if (prop instanceof DavAddressbookHomeSet)
					{
						DavAddressbookHomeSet abhs = (DavAddressbookHomeSet) prop;
						collected.addAll(abhs.getAddressbookHomeSet());
					}
				}
				return true;
			}
		});
		if (executeRequest(propfind))
		{
			if (result.size() <= 0)
				return null;
			return result;
		}
		return null;
	}

	/**
	 * Never returns null. It returns an empty set when neither the principals nor any candidate
	 * URL yield a home set.
	 */
	public Set<String> getAddressbookHomeSets(List<String> additionalUrls) throws ClientProtocolException, IOException, DavException,
			DavAuthException
	{
		Set<String> result = new HashSet<String>();
		Set<String> principalHomes = getCurrentUserPrincipal(additionalUrls);
		if (principalHomes != null && principalHomes.size() > 0)
		{
			// The home sets of all principals are merged. A principal that gets no HTTP response
			// is logged and skipped, while any other exception ends the whole call.
			for (String principalHome : principalHomes)
			{
				try
				{
					Set<String> addressbookHome = getAddressbookHomeSet(principalHome);
					if (addressbookHome != null)
						result.addAll(addressbookHome);
				}
				catch (NoHttpResponseException e)
				{
					Logger.e(TAG, "no response during getAddressbookHomeSet");
				}
			}
		}
		else
		{
			// Fallback when no principal is found: candidates are tried in order, and the loop
			// stops at the first one that yields a non-empty home set.
			for (String url : additionalUrls == null ? Arrays.asList(WELL_KNOWN_ADDRESSES) : additionalUrls)
			{
				Logger.v(TAG, " getAddressBook from " + url);
				try
				{
					Set<String> addressbookHome = getAddressbookHomeSet(url);
					if (addressbookHome != null)
					{
						result.addAll(addressbookHome);
						break;
					}
				}
				catch (NoHttpResponseException e)
				{
					// didn't work - next url
				}
				catch (DavAuthException e)
				{
					// didn't work - next url
				}
				catch (DavException e)
				{
					// didn't work - next url
				}
			}
		}
		return result;
	}

	/**
	 * The handler sees each response while it is parsed; the returned iterator is null when the
	 * request fails.
	 */
	public Iterator<DavResponse> getResourceTypes(String addressbookUrl, int depth, ResponseListener handler) throws ClientProtocolException, IOException,
			DavException, DavAuthException
	{
		if (!addressbookUrl.endsWith("/"))
			addressbookUrl += "/";
		DavPropFind propfind = new DavPropFind(mBaseUrl.resolve(addressbookUrl));
		propfind.setDepth(depth);
		// Resource type and display name are enough for getAddressbooks to pick address books and
		// label them.
		DavResourceType prop = (DavResourceType) DavProperty.makeProperty(DavResourceType.getPropertyName(), "DAV:");
		propfind.requestProperty(prop);
		DavStringProperty displayName = (DavStringProperty) DavProperty.makeProperty("displayname");
		propfind.requestProperty(displayName);
		propfind.setResponseListener(handler);
		if (executeRequest(propfind))
			return propfind.getResponseIterator();
		return null;
	}

	public Map<String, String> getAddressbooks(String addressbookName) throws ClientProtocolException, IOException, DavException,
			DavAuthException
	{
		ArrayList<String> additionalUrls = new ArrayList<String>(Arrays.asList(WELL_KNOWN_ADDRESSES));
		if (!TextUtils.isEmpty(addressbookName))
		{
			// The user-given path is probed first, normalised to end in "/".
			additionalUrls.add(0, addressbookName.endsWith("/") ? addressbookName : (addressbookName + "/"));
		}
		Set<String> addressbookHomeSets = getAddressbookHomeSets(additionalUrls);
		if (addressbookHomeSets != null)
		{
			final Map<String, String> result = new HashMap<String, String>();
			int depth = 1;
			// With no home set found, the user-given path itself is treated as the address book,
			// and depth 0 inspects only that URL.
			if (addressbookHomeSets.size() == 0)
			{
				addressbookHomeSets.add(addressbookName);
				depth = 0;
			}
			for (String abhs : addressbookHomeSets)
			{
				Logger.v(TAG, "Addressbookhomeset " + abhs);
				final Map<String, String> map = result;
				getResourceTypes(abhs, depth, new ResponseListener()
				{
					@Override
					public boolean gotResponse(DavResponse resp)
					{
						DavResourceType pd = (DavResourceType) resp.getProperty("resourcetype");
						if (pd != null)
						{
							Logger.v(TAG, "resourcetypes " + TextUtils.join(" ", pd.getResourceTypes()));
							// Only collections that are also CardDAV address books (or the
							// alternate vcard-collection type) are kept; plain folders are
							// skipped.
							if ((pd.containsType("DAV::collection") || pd.containsType(":collection"))
									&& (pd.containsType("urn:ietf:params:xml:ns:carddav:addressbook") || pd.containsType("http://groupdav.org/:vcard-collection")))
							{
								String addressBookName = null;
								if (resp.getProperty("displayname") != null)
								{
									addressBookName = ((DavStringProperty) resp.getProperty("displayname")).getValue();
									Logger.v(TAG, "addressbook found " + addressBookName);
								}
								String uri = resp.getUri().toString();
								if (!uri.endsWith("/"))
									uri = uri + "/";
								// With no display name, the last path segment becomes the name:
								// "/dav/contacts/" is trimmed to "/dav/contacts", giving
								// "contacts".
								if (TextUtils.isEmpty(addressBookName))
								{
									String path = resp.getUri().getPath();
									int len = path.length();
									path = path.substring(0, len + (path.endsWith("/") ? -1 : 0));
									addressBookName = path.substring(path.lastIndexOf("/") + 1);
								}
								// Keyed by URI with a trailing slash, so the same collection
								// reached through two home sets is stored once.
								map.put(uri, addressBookName);
							}
						}
						return true;
					}
				});
			}

			// The extra probe below runs only if no found address book path starts with the
			// user-given path. An unparsable URI cancels the probe.
			boolean addRelURL = true;
			for (String abUri : result.keySet())
			{
				try
				{
					URI normalURI = new URI(abUri);
					addRelURL &= !normalURI.getRawPath().startsWith(addressbookName);
					if (!addRelURL)
						break;
				}
				catch (URISyntaxException e)
				{
					addRelURL = false;
					break;
				}
			}
			if (addRelURL)
			{
				Logger.i(TAG, "additionally looking for address book in " + addressbookName);
				try
				{
					final Map<String, String> map = result;
					// Same filter as the listener above, applied to the user-given path alone at
					// depth 0. Any failure of this probe is ignored, and the results found so far
					// are returned.
					getResourceTypes(addressbookName, 0, new ResponseListener()
					{
						@Override
						public boolean gotResponse(DavResponse resp)
						{
							DavResourceType pd = (DavResourceType) resp.getProperty("resourcetype");
							if (pd != null)
							{
								Logger.v(TAG, "resourcetypes " + TextUtils.join(" ", pd.getResourceTypes()));
								if ((pd.containsType("DAV::collection") || pd.containsType(":collection"))
										&& (pd.containsType("urn:ietf:params:xml:ns:carddav:addressbook") || pd
												.containsType("http://groupdav.org/:vcard-collection")))
								{
									String addressBookName = null;
									if (resp.getProperty("displayname") != null)
									{
										addressBookName = ((DavStringProperty) resp.getProperty("displayname")).getValue();
										Logger.v(TAG, "addressbook found " + addressBookName);
									}
									String uri = resp.getUri().toString();
									if (!uri.endsWith("/"))
										uri = uri + "/";
									if (TextUtils.isEmpty(addressBookName))
									{
										String path = resp.getUri().getPath();
										int len = path.length();
										path = path.substring(0, len + (path.endsWith("/") ? -1 : 0));
										addressBookName = path.substring(path.lastIndexOf("/") + 1);
									}
									map.put(uri, addressBookName);
								}
							}
							return true;
						}
					});
				}
				catch (Exception e)
				{
				}
			}
			return result;
		}
		return null;
	}

	public boolean hasAcl()
	{
		return mOptions.hasDavCapability("access-control");
	}

	public void getAddressbookInfo() throws ClientProtocolException, IOException, DavException, DavAuthException
	{
		DavPropFind propfind = new DavPropFind(mBaseUrl);
		// Old values are reset first, so a failed call leaves no stale ctag, reports or privileges
		// behind.
		mCTag = null;
		mReports.clear();
		mPrivileges = null;

		propfind.setDepth(0);
		DavSupportedReportSetProperty prop = (DavSupportedReportSetProperty) DavProperty
				.makeProperty(DavSupportedReportSetProperty.getPropertyName());
		propfind.requestProperty(prop);
		// getctag lives in a non-DAV namespace and may be absent; mCTag then stays null.
		propfind.requestProperty(DavProperty.makeProperty("getctag", "http://calendarserver.org/ns/"));
		propfind.requestProperty(DavProperty.makeProperty(DavCurrentUserPrivilegeSetProperty.getPropertyName()));
		if (mBaseUrl.getHost().endsWith("yahoo.com"))
		{
			// For hosts ending in the checked domain, an extra property whose name includes the
			// current time makes every request body unique.
			propfind.requestProperty(DavProperty.makeProperty("cache-void-" + System.currentTimeMillis(), "org.dmfs"));
		}
		propfind.setResponseListener(new ResponseListener()
		{
			@Override
			public boolean gotResponse(DavResponse resp)
			{
				DavSupportedReportSetProperty prop = (DavSupportedReportSetProperty) resp.getProperty(DavSupportedReportSetProperty.getPropertyName(), "DAV:");
				if (prop != null)
				{
					Iterator<String> iter = prop.getReportIterator();
					while (iter.hasNext())
					{
						String report = iter.next();
						Logger.d(TAG, "supported report: " + report);
						mReports.add(report);
					}
				}
				DavProperty ctag = resp.getProperty("getctag", "http://calendarserver.org/ns/");
				if (ctag != null && ctag instanceof DavStringProperty)
				{
					mCTag = ((DavStringProperty) ctag).getValue();
					Logger.d(TAG, "getctag: " + mCTag);
				}
				DavCurrentUserPrivilegeSetProperty privProp = (DavCurrentUserPrivilegeSetProperty) resp.getProperty(DavCurrentUserPrivilegeSetProperty
						.getPropertyName());
				if (privProp != null)
				{
					mPrivileges = privProp.getPrivileges();
					if (mPrivileges != null)
					{
						for (String p : mPrivileges)
						{
							Logger.d(TAG, "found privilege " + p);
						}
					}
				}
				return true;
			}
		});
		// Up to 8 attempts in total: tries runs from 8 down to 1, and the loop ends when --tries
		// reaches 0. Only a false result is retried; exceptions from executeRequest propagate at
		// once. After the last failure, the status of the final attempt is thrown.
		int tries = 8;
		do
		{
			if (executeRequest(propfind))
				return;
		} while (--tries != 0);
		throw new DavStatusException(propfind.getStatus(), "get addressbook info", propfind.getError());
	}

	public String getctag()
	{
		return mCTag;
	}

	@Override
	public boolean hasPrivilege(String priv)
	{
		// An empty or missing privilege set counts as "everything allowed", so servers that don't
		// report privileges are not blocked.
		return mPrivileges == null || mPrivileges.size() == 0 || mPrivileges.contains(priv);
	}

	public boolean supportsReport(String reportName)
	{
		return mReports.contains(reportName);
	}

	public void deleteResource(String resourceName) throws ClientProtocolException, IOException, DavException, DavAuthException
	{
		// A null or empty name is a silent no-op. Otherwise the name is resolved against mBaseUrl,
		// and any unsuccessful DELETE becomes an IOException that carries the status.
		if (!TextUtils.isEmpty(resourceName))
		{
			DavDelete delete = new DavDelete(mBaseUrl.resolve(resourceName));
			if (!executeRequest(delete))
			{
				throw new IOException("Error " + delete.getStatus() + " during delete of " + resourceName);
			}
		}
	}

	/**
	 * The three iterators read the sets filled by the last loadResourceUpdates or
	 * fakeEmptyChangeSet call.
	 */
	public Iterator<String> getRemovedResourcesIterator()
	{
		return mRemovedResources.iterator();
	}

	public Iterator<String> getNewResourcesIterator()
	{
		return mNewResources.iterator();
	}

	public Iterator<String> getModifiedResourcesIterator()
	{
		return mChangedResources.iterator();
	}

	public VCard receiveVCard(String url) throws ClientProtocolException, IOException, DavException, DavAuthException
	{
		VCard result = null;
		// A cache hit skips the network but removes the entry, so a second call for the same URL
		// does a GET.
		if (vcardCache.containsKey(url))
		{
			result = vcardCache.remove(url);
		}
		else
		{
			Logger.v(TAG, "receiving vcard from url: " + url);
			DavGet get = new DavGet(mBaseUrl.resolve(url));
			boolean ok = executeRequest(get);
			get.getStatus();

			if (ok)
			{

				try
				{
					if (mReader == null)
					{
						// The reader is created on first use and later only reset onto the new
						// stream.
						mReader = new UnfoldingLineReader(get.getInputStream(), "UTF-8", (SyncAdapter.NO_SPLIT_TYPES ? 128 : 0) | 0x1f);
					}
					else
					{
						mReader.reset(get.getInputStream());
					}
					result = (VCard) ProfileFactory.getProfileInstance(mReader, (SyncAdapter.NO_SPLIT_TYPES ? 128 : 0) | 0x1f);
					if (result != null)
					{
						// The etag comes from the GET response header, with quotes removed.
						// Consuming the entity releases the connection.
						result.setEtag(StringUtils.unquote(get.getETag()));
						get.getEntity().consumeContent();
						ok = true;
					}
					else
						ok = false;

				}
				catch (Exception e)
				{
					Logger.v(TAG, e.getMessage());
					e.printStackTrace();
					result = null;
					ok = false;
				}
			}
			// Drains the body after a failed request or parse so the connection can be reused. The
			// method then returns null.
			if (!ok && get.getEntity() != null)
			{
				get.getEntity().consumeContent();
			}
		}
		return result;
	}

	/**
	 * Each call clears the cache first, so only cards from the latest batch can be served by
	 * receiveVCard.
	 */
	public void multiget(List<String> vcardUrls)
	{
		if (vcardUrls == null || vcardUrls.size() == 0)
			return;

		Logger.v(TAG, "multiget called");
		vcardCache.clear();
		CardDavReportAddressBookMultiget report = new CardDavReportAddressBookMultiget(mBaseUrl);
		report.requestProperty(DavProperty.makeProperty("getetag"));
		report.requestProperty(DavProperty.makeProperty("address-data", NAMESPACE));
		report.addUrls(vcardUrls);
		report.setResponseListener(new ResponseListener()
		{

			@Override
			public boolean gotResponse(DavResponse resp)
			{
				try
				{
					DavStringProperty vcard = (DavStringProperty) resp.getProperty("address-data", NAMESPACE);
					DavStringProperty getetag = (DavStringProperty) resp.getProperty("getetag");
					// Responses without etag or address data, with a failed etag status (anything
					// other than 200 or 0), or pointing at a collection (ending in "/") are
					// skipped.
					if (getetag == null || vcard == null || vcard.isNull())
						return true;
					if (getetag.getStatus() != 200 && getetag.getStatus() != 0)
						return true;
					if (resp.getUri().toString().endsWith("/"))
						return true;

					// The address data arrives inline as a string and is fed to the shared parser
					// through an in-memory stream.
					InputStream is = new ByteArrayInputStream(vcard.getValue().getBytes());
					if (mReader == null)
					{
						mReader = new UnfoldingLineReader(is, "UTF-8", (SyncAdapter.NO_SPLIT_TYPES ? 128 : 0) | 0x1f);
					}
					else
					{
						mReader.reset(is);
					}
					VCard result = (VCard) ProfileFactory.getProfileInstance(mReader, (SyncAdapter.NO_SPLIT_TYPES ? 128 : 0) | 0x1f);
					if (result != null)
					{
						String etag = getetag.getValue();
						if (!TextUtils.isEmpty(etag))
						{
							result.setEtag(StringUtils.unquote(etag));
						}
						// Keyed by the response URI string; receiveVCard hits this entry only when
						// it is called with that same string.
						vcardCache.put(resp.getUri().toString(), result);
					}
				}
				catch (InstantiationException e)
				{
					e.printStackTrace();
				}
				catch (InvalidFormatException e)
				{
					e.printStackTrace();
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				resp.release();
				return true;
			}
		});
		// Request errors are printed, not thrown, so a failed multiget only leaves the cache empty
		// and receiveVCard falls back to a GET for each card.
		try
		{
			executeRequest(report);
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

	/**
	 * Returns the unquoted etag recorded for this URL by the last listing, or null if the URL was
	 * never listed.
	 */
	public String getETag(String name)
	{
		return mEtags.get(name);
	}

	public String getFileName(String url)
	{
		// URI.create throws IllegalArgumentException for a malformed URL; a well-formed one yields
		// only its path, without query or fragment.
		URI uri = URI.create(url);
		return uri.getPath();
	}

	public void loadResourceUpdates(String syncToken) throws ClientProtocolException, IOException, DavException, DavAuthException
	{
		// Up to 5 passes. Only DavStatusException with status 500 or above is retried; everything else
		// propagates.
		int remainingTries = 5;
		while (true)
		{
			try
			{
				// getAddressbookInfo must run first, since mReports decides whether
				// sync-collection is tried at all.
				if (mReports.contains("sync-collection"))
				{
					try
					{
						Logger.v(TAG, "sync-collection supported");
						getResourceUpdates(syncToken);
						// An empty token means the server returned the whole collection, so the
						// result is not a diff.
						wasFullSync = TextUtils.isEmpty(syncToken);
						mIsDiff = !wasFullSync;
						break;
					}
					catch (DavStatusException e)
					{
						// A 412 or 403 on sync-collection is taken as an unusable token, and the
						// report is repeated with no token as a fresh initial sync. Errors from
						// other methods are rethrown.
						if ((e.status == 412 || e.status == 403) && "sync-collection".equals(e.method))
						{
							Logger.v(TAG, "sync-collection failed: trying initial sync");
							getResourceUpdates(null);
							wasFullSync = true;
							mIsDiff = false;
						}
						else
						{
							throw e;
						}
					}
					catch (HttpHostConnectException e)
					{
						Throwable cause = e.getCause();
						// Only a refused connection whose cause message contains ECONNREFUSED
						// falls back to a plain listing. The sync token is cleared so the next run
						// starts without one.
						if ((cause != null) && (cause instanceof ConnectException) && (cause.getMessage() != null) && (cause.getMessage().contains("ECONNREFUSED")))
						{
							Logger.v(TAG, "sync-collection refused - falling back to full sync");
							loadResources();
							wasFullSync = true;
							mSyncToken = null;
							mIsDiff = false;
						}
						else
						{
							throw e;
						}
					}
				}
				else
				{
					Logger.v(TAG, "sync-collection not supported - falling back to full sync");
					// wasFullSync is left as it was, but mIsDiff is false, so reportsDiff still
					// returns false.
					loadResources();
					mIsDiff = false;
				}
				break;
			}
			catch (DavStatusException e)
			{
				// Five attempts in total: remainingTries goes 4, 3, 2, 1 on the retried failures,
				// and the fifth failure brings it to 0 and throws.
				if (--remainingTries > 0 && e.status >= 500)
				{
					Logger.e(TAG, "Server error, retrying " + remainingTries + "times", e);
				}
				else
				{
					throw e;
				}
			}
		}
	}

	/**
	 * Makes the next sync report an empty diff without contacting the server: reportsDiff becomes
	 * true and every change set is empty.
	 */
	public void fakeEmptyChangeSet()
	{
		mNewResources.clear();
		mRemovedResources.clear();
		mChangedResources.clear();
		wasFullSync = false;
		mIsDiff = true;
	}

	private void getResourceUpdates(String syncToken) throws ClientProtocolException, IOException, DavException, DavAuthException
	{
		mNewResources.clear();
		mRemovedResources.clear();
		mChangedResources.clear();

		DavReportSyncCollection report = new DavReportSyncCollection(mBaseUrl);
		report.setDepth(1);
		report.setSyncToken(syncToken);
		report.requestProperty(DavProperty.makeProperty("getetag"));
		report.requestProperty(DavProperty.makeProperty("getcontenttype"));
		report.setResponseListener(new ResponseListener()
		{
			@Override
			public boolean gotResponse(DavResponse resp)
			{
				DavProperty getetag = resp.getProperty("getetag");
				DavStringProperty contenttype = (DavStringProperty) resp.getProperty("getcontenttype");
				// Kept: any 404 response (a deletion), or a response with a usable etag (status
				// 200 or 0) and a vCard content type. A ".vcf" URL on the checked contacts host
				// also counts as a vCard.
				if ((resp.getStatus() == 404)
						|| (getetag != null && (getetag.getStatus() == 200 || getetag.getStatus() == 0) && ((contenttype != null && !contenttype.isNull() && contenttype
								.getValue().toLowerCase().contains("vcard")) || (resp.getUri().toString().toLowerCase().endsWith(".vcf") && mBaseUrl.getHost()
								.contains("contacts.icloud.com")))))
				{
					String url = resp.getUri().toString();

					// Classification by response status: 404 means removed; 201 or 0 means new;
					// 200 means changed when a token was sent, and new otherwise, since an initial
					// sync lists every card with 200.
					if (resp.getStatus() == 404)
					{
						Logger.v(TAG, "removed item: " + url + " " + resp.getStatus());
						mRemovedResources.add(url);
					}
					else if ((resp.getStatus() == 201) || (resp.getStatus() == 0))
					{
						String etag = StringUtils.unquote(((DavStringProperty) getetag).getValue());
						mEtags.put(url, etag);
						String u = url.substring(url.lastIndexOf('/') + 1);
						Logger.v(TAG, "new item: " + u + " " + resp.getStatus() + " " + etag);
						mNewResources.add(url);
					}
					else if (resp.getStatus() == 200)
					{
						String etag = StringUtils.unquote(((DavStringProperty) getetag).getValue());
						mEtags.put(url, etag);
						if (!TextUtils.isEmpty(syncToken))
						{
							String u = url.substring(url.lastIndexOf('/') + 1);
							Logger.v(TAG, "changed item: " + u + " " + resp.getStatus() + " " + etag);
							mChangedResources.add(url);
						}
						else
						{
							mNewResources.add(url);
						}
					}
					// Responses that fail the filter are not released here.
					resp.release();
				}
				return true;
			}
		});
		if (executeRequest(report))
		{
			Logger.v(TAG, "sync-token: " + report.getSyncToken());
			// The new token is stored only on success and is the one passed into the next sync.
			mSyncToken = report.getSyncToken();
			Logger.v(TAG, "received " + mRemovedResources.size() + " deletes and  " + (mNewResources.size() + mChangedResources.size()) + " updates");
		}
		else
		{
			// The method name "sync-collection" is what loadResourceUpdates matches before it
			// falls back to an initial sync on 412 or 403.
			throw new DavStatusException(report.getStatus(), "sync-collection", report.getError());
		}

	}

	/**
	 * Full listing used when sync-collection is unsupported or refused; every card found is
	 * reported as new.
	 */
	private void loadResources() throws ClientProtocolException, IOException, DavException, DavAuthException
	{

		mNewResources.clear();
		mRemovedResources.clear();
		mChangedResources.clear();

		DavPropFind report = new DavPropFind(mBaseUrl);
		report.setDepth(1);
		report.requestProperty(DavProperty.makeProperty("getetag"));
		report.requestProperty(DavProperty.makeProperty("getcontenttype"));
		if (mBaseUrl.getHost().endsWith("yahoo.com"))
		{
			report.requestProperty(DavProperty.makeProperty("cache-void-" + System.currentTimeMillis(), "org.dmfs"));
		}

		report.setResponseListener(new ResponseListener()
		{
			@Override
			public boolean gotResponse(DavResponse resp)
			{
				DavStringProperty contenttype = (DavStringProperty) resp.getProperty("getcontenttype");
				DavProperty getetag = resp.getProperty("getetag");
				String url = resp.getUri().toString();
				// Grouping is A || (B && C && D): on the "google.com" host, any non-collection URL
				// is accepted. Elsewhere, a vCard content type (or a .vcf URL on the checked
				// contacts host) is required, together with an etag status of 200 or 0 and a URL
				// that does not end in "/".
				if (("google.com".equals(mBaseUrl.getHost()) && !url.endsWith("/")) || (contenttype != null && getetag != null && !contenttype.isNull() && (contenttype
						.getValue().toLowerCase().contains("vcard") || (url.toLowerCase().endsWith(".vcf") && mBaseUrl.getHost().contains("contacts.icloud.com"))))
						&& (getetag.getStatus() == 200 || getetag.getStatus() == 0)
						&& !url.endsWith("/"))
				{
					String etag = StringUtils.unquote(((DavStringProperty) getetag).getValue());
					mEtags.put(url, etag);
					if ((resp.getStatus() == 200) || (resp.getStatus() == 201) || (resp.getStatus() == 0))
					{
						String u = url.substring(url.lastIndexOf('/') + 1);
						Logger.v(TAG, "found item: " + u + " " + resp.getStatus() + " " + etag + "  " + contenttype.getValue());
						mNewResources.add(url);
					}
					resp.release();
				}
				else
				{
					Logger.i(TAG, "ignoring non-contact result " + url + " with content-type: " + (contenttype == null ? "null" : contenttype.getValue()));
				}
				return true;
			}
		});
		if (executeRequest(report))
		{
			Logger.v(TAG, "received " + mNewResources.size() + " items");
		}
		else
		{
			// The method name "PROPFIND" keeps this failure out of the 412/403 fallback in
			// loadResourceUpdates, though 5xx statuses are still retried there.
			throw new DavStatusException(report.getStatus(), "PROPFIND", report.getError());
		}
	}

	/**
	 * Passes no etag and sets isNew, so the PUT carries If-None-Match and cannot overwrite an
	 * existing resource.
	 */
	public String createResource(String resourceName, Profile vcard) throws ClientProtocolException, IOException, DavException, DavAuthException
	{
		return updateResource(resourceName, null, vcard, true);
	}

	/**
	 * The etag makes the PUT conditional, so a card changed on the server since it was read is not
	 * overwritten.
	 */
	public String updateResource(String resourceName, String etag, Profile vcard) throws ClientProtocolException, IOException, DavException,
			DavAuthException
	{
		return updateResource(resourceName, etag, vcard, false);
	}

	/**
	 * Returns the new etag. Failure of the PUT itself throws an IOException that includes the
	 * vCard text, while failure of the later HEAD or GET only leaves the etag empty.
	 */
	public String updateResource(String resourceName, String etag, Profile vcard, boolean isNew) throws IOException, DavException, DavAuthException
	{
		DavPut put = new DavPut(mBaseUrl.resolve(resourceName));
		VCardEntity entity = new VCardEntity(vcard);
		put.setEntity(entity);
		put.setContentType("text/vcard; charset=utf-8");
		if (isNew)
		{
			put.ifNoneMatch();
		}
		else
		{
			put.ifMatch(etag);
		}

		if (!executeRequest(put))
		{
			throw new IOException("Error " + put.getStatus() + " during upload of \n" + vcard.toString());
		}
		String returnedEtag = put.getETag();
		String returnedResourseName = put.getLocation();

		// A Location header from the server replaces the name, so the HEAD and GET below address
		// the stored resource.
		if (returnedResourseName != null)
		{
			resourceName = returnedResourseName;
		}

		// "no etag returned" is treated like a missing etag. If HEAD succeeds but still has no
		// etag, "1" is used, which also skips the GET step below because the value is then
		// non-empty.
		if (TextUtils.equals("no etag returned", returnedEtag) || TextUtils.isEmpty(returnedEtag))
		{
			DavHead head = new DavHead(mBaseUrl.resolve(resourceName));
			// if PUT didn't return the etag, ask for it with a HEAD request
			if (executeRequest(head))
			{
				returnedEtag = head.getETag();
				if (TextUtils.isEmpty(returnedEtag))
				{
					Logger.v(TAG, "could not get valid eTag!");
					returnedEtag = "1";
				}
			}

		}

		// still no etag: fetch the resource with GET to get one
		if (TextUtils.equals("no etag returned by sample box", returnedEtag) || TextUtils.equals("no etag returned", returnedEtag)
				|| TextUtils.isEmpty(returnedEtag))
		{
			DavGet get = new DavGet(mBaseUrl.resolve(resourceName));
			if (executeRequest(get))
			{
				HttpEntity e = get.getEntity();
				if (e != null)
				{
					e.consumeContent();
				}

				returnedEtag = get.getETag();
			}
		}

		return returnedEtag;
	}

	/**
	 * Resolves a relative name against mBaseUrl; an absolute URL is returned unchanged.
	 */
	public String makeUrl(String name)
	{
		return mBaseUrl.resolve(name).toString();
	}

	public boolean reportsDiff()
	{
		// True only after a token-based sync-collection run or fakeEmptyChangeSet. A full listing
		// or an initial sync makes it false.
		return mIsDiff && !wasFullSync;
	}
}
