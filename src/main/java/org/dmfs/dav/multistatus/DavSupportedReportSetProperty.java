package org.dmfs.dav.multistatus;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Represents the supported report set properties.
 * 
 */
public class DavSupportedReportSetProperty extends DavProperty
{

	/**
	 * Nesting followed: supported-report-set, then supported-report, then report, then one element
	 * whose name is the report.
	 */
	private int mParserStatus = PARSER_START;
	private Set<String> mSupportedReports = new HashSet<String>();


	/**
	 * The property's name, "supported-report-set".
	 */
	public static final String PROPERTY_NAME = "supported-report-set";

	/**
	 * The property's namespace, "DAV:".
	 */
	public static final String PROPERTY_NAMESPACE = "DAV:";


	/**
	 * Returns the property's name.
	 * 
	 * @return
	 */
	public static String getPropertyName()
	{
		return PROPERTY_NAME;
	}



	static
	{
		registerComplexProperty(PROPERTY_NAME, PROPERTY_NAMESPACE, DavSupportedReportSetProperty.class);
	}

	private static final int PARSER_START = 0;
	private static final int PARSER_SUPPORTED_REPORT_SET = 1;
	private static final int PARSER_SUPPORTED_REPORTS = 2;
	private static final int PARSER_REPORT = 3;
	private static final int PARSER_REPORT_NAME = 4;


	/**
	 * Creates a DavSupportedReportSetProperty element.
	 */
	public DavSupportedReportSetProperty()
	{
		super(PROPERTY_NAME, PROPERTY_NAMESPACE);
	}


	/**
	 * Returns an Iterator over all reports supported by this resource.
	 * 
	 * @return
	 */
	public Iterator<String> getReportIterator()
	{
		return mSupportedReports.iterator();
	}


	/**
	 * Checks if a specific report is supported on this resource.
	 * 
	 * @param report
	 *            The report name to look up.
	 * @return <code>true</code> if the report is supported, <code>false</code> otherwise.
	 */
	public boolean isReportSupported(String report)
	{
		return mSupportedReports.contains(report);
	}


	@Override
	public void startElement(String namespaceURI, String localName, String name, Attributes atts) throws SAXException
	{
		switch (mParserStatus)
		{
			case PARSER_START:
				if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("supported-report-set"))
				{
					mParserStatus = PARSER_SUPPORTED_REPORT_SET;
				}
				break;

			case PARSER_SUPPORTED_REPORT_SET:
				// Other children are ignored, and the state does not change.
				if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("supported-report"))
				{
					mParserStatus = PARSER_SUPPORTED_REPORTS;
				}
				break;

			case PARSER_SUPPORTED_REPORTS:
				if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("report"))
				{
					mParserStatus = PARSER_REPORT;
				}
				break;

			case PARSER_REPORT:
				// Only the local name is stored, with its namespace dropped and its case kept, so
				// isReportSupported takes a bare name. Reports from different namespaces with the
				// same local name become one entry.
				mSupportedReports.add(localName);
				mParserStatus = PARSER_REPORT_NAME;
				break;

			// The element naming the report may not have children.
			case PARSER_REPORT_NAME:
				// report name elements must not have children
				throw new SAXException("unxecpected child node of report");
			default:
				break;
		}
	}


	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		switch (mParserStatus)
		{
			// A closing tag after the set has closed is treated as malformed input.
			case PARSER_START:
				// this shouldn't happen
				throw new SAXException("Got closing tag after all tags were closed!");

			case PARSER_SUPPORTED_REPORT_SET:
				if (uri.equals("DAV:") && localName.equalsIgnoreCase("supported-report-set"))
				{
					mParserStatus = PARSER_START;
				}
				break;

			case PARSER_SUPPORTED_REPORTS:
				if (uri.equals("DAV:") && localName.equalsIgnoreCase("supported-report"))
				{
					mParserStatus = PARSER_SUPPORTED_REPORT_SET;
				}
				break;

			case PARSER_REPORT:
				if (uri.equals("DAV:") && localName.equalsIgnoreCase("report"))
				{
					mParserStatus = PARSER_SUPPORTED_REPORTS;
				}
				break;

			// Any closing tag here ends the name element, whatever its name.
			case PARSER_REPORT_NAME:
				mParserStatus = PARSER_REPORT;
				break;
			default:
				break;
		}
	}


	@Override
	public void characters(char[] ch, int start, int length)
	{
		// nothing to do here
	}

	@Override
	public void copyFrom(DavProperty other)
	{
		super.copyFrom(other);
		// Reports already present are kept; the other property's reports are added.
		if (DavSupportedReportSetProperty.class.isInstance(other))
		{
			mSupportedReports.addAll(((DavSupportedReportSetProperty) other).mSupportedReports);
		}
	}
}
