package org.dmfs.dav.report;

import org.dmfs.xml.QName;

/**
 * Names of REPORTs in a supported-report-set.
 */
public final class ReportNames
{
	public final static QName SYNC_COLLECTION = QName.get("DAV:", "sync-collection");
}
