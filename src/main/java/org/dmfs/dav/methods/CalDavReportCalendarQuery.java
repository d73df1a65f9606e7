package org.dmfs.dav.methods;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.xml.XmlElement;
import org.dmfs.xml.XmlText;
import org.dmfs.xml.XmlWriteException;
import org.dmfs.xml.XmlWriter;

/**
 * Class to execute a CalDAV calendar-query report. It sets the request content.
 * <p>
 * 
 * 
 */
public class CalDavReportCalendarQuery extends DavReport {
	private static final String TAG = "org.dmfs.dav.methods.CalDavReportCalendarQuery";

	/**
	 * The set of properties we want for each resource.
	 */
	private Set<DavProperty> mProperties = new HashSet<DavProperty>();

	/**
	 * The content type of the XML that might be included in the request.
	 */
	private static final String CONTENT_TYPE = "Application/xml; charset=\"utf-8\"";

	private int mLimit = -1;

	private XmlElement mFilter = null;

	/**
	 * Both constructors default to Depth 1.
	 */
	public CalDavReportCalendarQuery(String path) {
		super(URI.create(path));
		setDepth(1);
	}

	public CalDavReportCalendarQuery(URI path) {
		super(path);
		setDepth(1);
	}

	/**
	 * Set the depth of the request.
	 * 
	 * @param depth
	 *            The depth to set. Depth 0 means the Depth header will not be set at all.
	 */
	public void setDepth(int depth) {
		// just don't touch it.
		if (depth != 0)
			setHeader("Depth", (depth > 0 ? Integer.toString(depth) : "infinity"));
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
	 * The element is stored, not copied, so later changes to it still appear in the body. Passing
	 * null removes the filter.
	 */
	public void setFilter(XmlElement xmlTag) {
		mFilter = xmlTag;
	}

	@Override
	protected HttpEntity createEntity() throws IOException, XmlWriteException {
		final StringWriter sw = new StringWriter();

		final XmlWriter s = new XmlWriter(sw);
		// namespace declaration
		s.namespace("urn:ietf:params:xml:ns:caldav");
		s.namespace("DAV:");

		final XmlElement root = new XmlElement("urn:ietf:params:xml:ns:caldav", "calendar-query");

		s.write(root);

		// The limit element is sent only when mLimit is positive; the default -1 requests no
		// limit.
		if (mLimit > 0) {
			XmlElement xlimit = new XmlElement("DAV:", "limit");
			XmlElement xnres = new XmlElement("DAV:", "nresults");
			xnres.addChild(new XmlText(Integer.toString(mLimit)));
			xlimit.addChild(xnres);
			root.addChild(xlimit);
		}

		// No prop element when nothing was requested; HashSet gives child elements no fixed order.
		if (mProperties.size() > 0) {
			final XmlElement props = new XmlElement("DAV:", "prop");
			final Iterator<DavProperty> it = mProperties.iterator();
			while (it.hasNext()) {
				final DavProperty prop = it.next();
				props.addChild(new XmlElement(prop.getNamespace(), prop.getName()));
			}
			root.addChild(props);
		}

		// The filter goes after prop, added as given; without one the query carries no filter
		// element.
		if (mFilter != null) {
			root.addChild(mFilter);
		}

		s.end();

		// The XML is encoded as UTF-8.
		return new StringEntity(sw.toString(), "UTF-8");
	}

}
