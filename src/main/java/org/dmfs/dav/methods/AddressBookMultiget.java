/*
 * Builds the XML body of a CardDAV addressbook-multiget REPORT, which fetches a given list of
 * address book resources in one request; response parsing is inherited from DavReport. Callers add
 * the properties to return and the resource hrefs, and createEntity then writes both into a UTF-8
 * string entity.
 */
package org.dmfs.dav.methods;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.xml.XmlElement;
import org.dmfs.xml.XmlException;
import org.dmfs.xml.XmlText;
import org.dmfs.xml.XmlWriteException;
import org.dmfs.xml.XmlWriter;

public final class AddressBookMultiget
	extends DavReport
{

	/**
	 * HashSet drops a property added twice, going by DavProperty's equals and hashCode.
	 */
	private Set<DavProperty> properties = new HashSet<DavProperty>();

	private List<String> hrefs = new ArrayList<String>();


	public AddressBookMultiget(URI uri)
	{
		super(uri);
	}

	@Override
	protected final HttpEntity createEntity() throws IOException, XmlException, XmlWriteException
	{
		StringWriter writer = new StringWriter();
		XmlWriter xmlWriter = new XmlWriter(writer);
		xmlWriter.namespace("urn:ietf:params:xml:ns:carddav");
		xmlWriter.namespace("DAV:");
		XmlElement report = new XmlElement("urn:ietf:params:xml:ns:carddav", "addressbook-multiget");

		xmlWriter.write(report);

		// The prop element is left out when no property was added.
		if (properties.size() > 0)
		{
			XmlElement prop = new XmlElement("DAV:", "prop");
			for (DavProperty rProp : properties)
			{
				prop.addChild(new XmlElement(rProp.getNamespace(), rProp.getName()));
			}
			report.addChild(prop);
		}

		for (String href : hrefs)
		{
			try
			{
				String path = new URI(href).getRawPath();
				XmlElement hrefElement = new XmlElement("DAV:", "href");
				hrefElement.addChild(new XmlText(path));
				report.addChild(hrefElement);
			}
			catch (Exception e)
			{
				// in case the URI is malformed ignore it
			}
		}

		xmlWriter.end();

		return new StringEntity(writer.toString(), "UTF-8");
	}


	public final void addHrefs(List hrefs)
	{
		this.hrefs.addAll(hrefs);
	}


	public final void addProperty(DavProperty rProp)
	{
		properties.add(rProp);
	}

}
