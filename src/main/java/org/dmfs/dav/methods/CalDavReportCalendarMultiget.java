package org.dmfs.dav.methods;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.xml.XmlElement;
import org.dmfs.xml.XmlText;
import org.dmfs.xml.XmlWriteException;
import org.dmfs.xml.XmlWriter;

/**
 * Class to execute a CalDAV calendar-multiget report. It sets the request content.
 * <p>
 * 
 * 
 */
public class CalDavReportCalendarMultiget extends DavReport {
	private static final String TAG = "org.dmfs.dav.methods.CalDavReportAddressBookMultiget";

	/**
	 * The set of properties we want for each resource.
	 */
	private Set<DavProperty> mProperties = new HashSet<DavProperty>();

	/**
	 * The set of calendar resources we want.
	 */
	private List<String> mUrls = new ArrayList<String>();

	/**
	 * The content type of the XML that might be included in the request.
	 */
	private static final String CONTENT_TYPE = "Application/xml; charset=\"utf-8\"";

	/**
	 * Creates a new calendar multiget request.
	 */
	public CalDavReportCalendarMultiget(String uri) {
		super(URI.create(uri));
	}

	/**
	 * Creates a new calendar multiget request.
	 */
	public CalDavReportCalendarMultiget(URI uri) {
		super(uri);
	}

	/**
	 * Adds a property to the set of properties this request will return.
	 * 
	 * @param prop
	 */
	public void requestProperty(DavProperty prop) {
		mProperties.add(prop);
	}

	/**
	 * Duplicates are kept; each added URL yields its own href.
	 */
	public void addUrl(String url) {
		mUrls.add(url);
	}

	public void addUrls(List<String> urls) {
		mUrls.addAll(urls);
	}
	
	@Override
	protected HttpEntity createEntity() throws IOException, XmlWriteException {
		final StringWriter sw = new StringWriter();

		final XmlWriter s = new XmlWriter(sw);

		// namespace declaration
		s.namespace("urn:ietf:params:xml:ns:caldav");
		s.namespace("DAV:");

		final XmlElement root = new XmlElement("urn:ietf:params:xml:ns:caldav", "calendar-multiget");
		s.write(root);

		// The prop element is left out entirely when nothing was requested; HashSet gives no fixed
		// order for its children.
		if (mProperties.size() > 0) {
			final XmlElement props = new XmlElement("DAV:", "prop");
			final Iterator<DavProperty> it = mProperties.iterator();
			while (it.hasNext()) {
				final DavProperty prop = it.next();
				props.addChild(new XmlElement(prop.getNamespace(), prop.getName()));
			}
			root.addChild(props);
		}

		for (String urls : mUrls) {
			try {
				URI url = new URI (urls);
				String path = url.getRawPath();
				XmlElement xhref = new XmlElement ("DAV:", "href");
				xhref.addChild(new XmlText(path));
				root.addChild(xhref);
			} catch (Exception exc) {
				continue;
			}
		}

		s.end();

		// The XML is encoded as UTF-8.
		return new StringEntity(sw.toString(), "UTF-8");
	}

}
