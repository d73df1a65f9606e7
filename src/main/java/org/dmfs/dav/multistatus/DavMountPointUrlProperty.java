package org.dmfs.dav.multistatus;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * @brief This is a simple helper class to handle mountpoint-target-URL elements.
 */
public class DavMountPointUrlProperty extends DavProperty
{
    /**
     * @brief The name of this property.
     */
    public final static String PROPERTY_NAME = "mountpoint-target-URL";

    /**
     * @brief The namespace of this property.
     */
    public final static String PROPERTY_NAMESPACE = "http://yahoo.com/ns/";

    /**
     * @brief parser status is "ignore all until the next open tag"
     */
    private final static int PARSER_START = 0;

    /**
     * @brief parser status is within the mountpoint-target-URL tag
     */
    private final static int PARSER_MOUNT_POINT_TARGET = 1;

    /**
     * @brief parser status is "reading mountpoint-target-URL"
     */
    private final static int PARSER_HREF = 2;

    /**
     * @brief parser status is within an unexpected child tag of the href tag
     */
    private final static int PARSER_HREF_NAME = 3;

    /**
     * @brief parser status is within the unauthenticated tag
     */
    private final static int PARSER_UNAUTHENTICATED = 4;

    static
    {
        // The key uses the lower-case name "mountpoint-target-url". makeProperty only maps to this
        // class when called with that spelling, while instances carry the mixed-case name from the
        // constructor.
        registerComplexProperty(PROPERTY_NAME.toLowerCase(), PROPERTY_NAMESPACE, DavMountPointUrlProperty.class);
    }

    /**
     * @brief The current status of the parser
     */
    private int mParserStatus = PARSER_START;

    /**
     * @brief The parsed href's
     */
    private Set<String> mHrefs = new HashSet<String>();

    /**
     * Characters of the last text child node.
     */
    private ArrayList<String> text = new ArrayList<String>();

    /**
     * Set when an unauthenticated element is seen. Only copyFrom changes it afterwards.
     */
    private boolean mUnauthenticated = false;


    /**
     * @return The name of this property.
     */
    public static String getPropertyName()
    {
        return PROPERTY_NAME;
    }


    /**
     * @brief Create a new, empty mountpoint-target-URL property.
     */
    public DavMountPointUrlProperty()
    {
        super(PROPERTY_NAME, PROPERTY_NAMESPACE);
    }


    /**
     * @return One of the retrieved mountpoint-target-URL resource urls or <code>null</code> if there is none.
     */
    public String getMountPointUrl()
    {
        // HashSet order is unspecified, so with several hrefs it is not defined which one is
        // returned.
        return mHrefs.isEmpty() ? null : mHrefs.iterator().next();
    }


    public boolean isUnauthenticated()
    {
        return mUnauthenticated;
    }


    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {

        switch (mParserStatus)
        {

        // wait for if next open tag, check if it's the mountpoint-target-URL tag
            case PARSER_START:
                // The tag name matches in any letter case, but the namespace must match exactly.
                if (namespaceURI.equals(PROPERTY_NAMESPACE) && localName.equalsIgnoreCase(PROPERTY_NAME))
                {
                    // we are within the mountpoint-target-URL tag
                    mParserStatus = PARSER_MOUNT_POINT_TARGET;
                }
                break;

            // wait for the href tag
            case PARSER_MOUNT_POINT_TARGET:
                // Accepts href without a namespace or in DAV:. The unauthenticated element must be
                // in DAV:.
                if ((TextUtils.isEmpty(namespaceURI) || namespaceURI.equals("DAV:")) && localName.equalsIgnoreCase("href"))
                {
                    // we are within the "href" tag, start reading mountpoint-target-URL
                    mParserStatus = PARSER_HREF;
                }
                else if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("unauthenticated"))
                {
                    // we are within the "unauthenticated" tag
                    mUnauthenticated = true;
                    mParserStatus = PARSER_UNAUTHENTICATED;
                }
                break;

            // there is no expected child tag within the href tag
            case PARSER_HREF:
                // reset the text before the next characters() call
                text.clear();
                mParserStatus = PARSER_HREF_NAME;
                break;

            case PARSER_HREF_NAME:
            case PARSER_UNAUTHENTICATED:
                // Only one child level under href is tolerated. Any child of unauthenticated
                // aborts the parse.
                throw new SAXException("unxecpected child node of href");
        }
    }


    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        switch (mParserStatus)
        {

            // there was no start tag... obviously the xml is not well-formed
            case PARSER_START:
                throw new SAXException("Got closing tag after all tags were closed!");

            // mountpoint-target-URL is opened, but still empty
            case PARSER_MOUNT_POINT_TARGET:

                // Leaving this state needs the closing tag in this property's namespace, not in
                // DAV:.
                if (namespaceURI.equals(PROPERTY_NAMESPACE) && localName.equalsIgnoreCase(PROPERTY_NAME))
                {
                    // this is a closing mountpoint-target-URL tag
                    mParserStatus = PARSER_START;
                }
                break;

            // mountpoint-target-URL is opened, read all characters
            case PARSER_HREF:
                if ((TextUtils.isEmpty(namespaceURI) || namespaceURI.equals("DAV:")) && localName.equalsIgnoreCase("href"))
                {
                    // this is the href tag, add the mountpoint-target-URL as an href
                    mHrefs.add(Uri.encode(TextUtils.join("", text).trim(), ":/.%"));

                    // wait for the next tag
                    mParserStatus = PARSER_MOUNT_POINT_TARGET;
                }
                break;

            // The clear below drops the child's text, keeping only text after the last child
            // element of href.
            case PARSER_HREF_NAME:
                // wait for the closing tag
                mParserStatus = PARSER_HREF;
                break;

            case PARSER_UNAUTHENTICATED:
                // wait for the closing tag
                mParserStatus = PARSER_MOUNT_POINT_TARGET;
                break;
        }

        // reset the text
        text.clear();
    }


    @Override
    public void characters(char[] ch, int start, int length)
    {
        // Chunks are joined when href closes.
        text.add(new String(ch, start, length));
    }


    @Override
    public void copyFrom(DavProperty prop)
    {
        super.copyFrom(prop);
        if (DavMountPointUrlProperty.class.isInstance(prop))
        {
            // Hrefs are replaced, not merged. Other property types copy only the base state.
            mHrefs.clear();
            mHrefs.addAll(((DavMountPointUrlProperty) prop).mHrefs);
            mUnauthenticated = ((DavMountPointUrlProperty) prop).mUnauthenticated;
        }
    }
}
