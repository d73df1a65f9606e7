package org.dmfs.dav.props;

import org.dmfs.dav.sets.SetMerger;
import org.dmfs.http.HttpMethod;
import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.types.ListValueType;
import org.dmfs.xml.types.NameValueType;
import org.dmfs.xml.types.StringValueType;

/**
 * {@link Property}s of namespace <code>DAV:</code>
 * 
 * 
 */
public final class DavProperties
{

    /**
     * The <code>name</code> property.
     */
    final static QName nameProperty = QName.get("name");

    /**
     * An {@link HttpMethod} for <code>REPORT</code>.
     */
    public final static HttpMethod reportElement = HttpMethod.create("REPORT");

    /**
     * The supported-method property.
     */
    public final static Property supportedMethod = Property.create(QName.get("DAV:", "supported-method"), new ReportNameType());

    /**
     * The report property.
     */
    public final static Property reportProperty = Property.create(QName.get("DAV:", "report"), new ListValueType<Object>(NameValueType.INSTANCE));

    /**
     * The supported-report property.
     */
    public final static Property supportedReport = Property.create(QName.get("DAV:", "supported-report"), new SetMerger(reportProperty));

    /**
     * The comment property.
     */
    final static Property commentProperty = Property.create(QName.get("DAV:", "comment"), StringValueType.INSTANCE);

    /**
     * The creator-displayname property.
     */
    final static Property creatorDisplayName = Property.create(QName.get("DAV:", "creator-displayname"), StringValueType.INSTANCE);

    /**
     * The supported-method-set property.
     */
    final static Property supportedMethodSet = Property.create(QName.get("DAV:", "supported-method-set"), new ListValueType<HttpMethod>(supportedMethod));

    /**
     * The supported-report-set property.
     */
    final static Property supportedReportSet = Property.create(QName.get("DAV:", "supported-report-set"), new SetMerger(supportedReport));

}
