/*
 * Base for the SAX handlers that parse parts of a multistatus document. Subclasses must implement
 * all three callbacks, which DefaultHandler would otherwise leave as no-ops.
 */
package org.dmfs.dav.multistatus;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Abstract parent class for multistatus XML elements.
 * 
 */
public abstract class MultistatusXmlElement extends DefaultHandler
{
	@Override
	public abstract void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException;

	@Override
	public abstract void endElement(String namespaceURI, String localName, String qName) throws SAXException;

	@Override
	public abstract void characters(char[] ch, int start, int length);
}
