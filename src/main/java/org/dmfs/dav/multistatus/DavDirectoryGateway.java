package org.dmfs.dav.multistatus;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * @brief This is a simple helper class to handle directory-gateway elements.
 */
public class DavDirectoryGateway extends DavProperty
{
    /**
     * @brief The (lower case) name of this property.
     */
    public final static String PROPERTY_NAME = "directory-gateway";

    /**
     * @brief The CardDAV namespace.
     */
    public final static String PROPERTY_NAMESPACE = "urn:ietf:params:xml:ns:carddav";

    /**
     * @brief parser status is "ignore all until the next open tag"
     */
    private final static int PARSER_START = 0;

    /**
     * @brief parser status is within the directory-gateway tag
     */
    private final static int PARSER_DIRECTORY_GATEWAY = 1;

    /**
     * @brief parser status is "reading directory-gateway"
     */
    private final static int PARSER_HREF = 2;

    /**
     * @brief parser status is within an unexpected child tag of the href tag
     */
    private final static int PARSER_HREF_NAME = 3;

    static
    {
        // Registered in the CardDAV namespace, so a directory-gateway element in DAV: is not
        // mapped to this class.
        registerComplexProperty(PROPERTY_NAME, PROPERTY_NAMESPACE, DavDirectoryGateway.class);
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
     * @return The (lower case) name of this property.
     */
    public static String getPropertyName()
    {
        return PROPERTY_NAME;
    }


    /**
     * @brief Create a new, empty directory-gateway property.
     */
    public DavDirectoryGateway()
    {
        super(PROPERTY_NAME, PROPERTY_NAMESPACE);
    }


    /**
     * @return The retrieved directory-gateway resource urls.
     */
    public Set<String> getGateways()
    {
        // Returns the internal set itself. It is empty when no href was parsed.
        return mHrefs;
    }


    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {

        switch (mParserStatus)
        {

        // wait for if next open tag, check if it's the directory-gateway tag
            case PARSER_START:
                if (namespaceURI.equals(PROPERTY_NAMESPACE) && localName.equalsIgnoreCase(PROPERTY_NAME))
                {
                    // we are within the directory-gateway tag
                    mParserStatus = PARSER_DIRECTORY_GATEWAY;
                }
                break;

            // wait for the href tag
            case PARSER_DIRECTORY_GATEWAY:
                // Unlike current-user-principal, only href in DAV: is accepted here. An href
                // without a namespace is skipped.
                if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("href"))
                {
                    // we are within the "href" tag, start reading directory-gateway
                    text.clear();
                    mParserStatus = PARSER_HREF;
                }
                break;

            // there is no expected child tag within the href tag
            case PARSER_HREF:
                // reset the text before the next characters() call
                text.clear();
                // Text collected before a child element of href is discarded here.
                mParserStatus = PARSER_HREF_NAME;
                break;

            case PARSER_HREF_NAME:
                // Only one level of children under href is tolerated. Deeper nesting aborts the
                // parse.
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

            // directory-gateway is opened, but still empty
            case PARSER_DIRECTORY_GATEWAY:

                // The closing tag must be in the CardDAV namespace to leave this state.
                if (namespaceURI.equals(PROPERTY_NAMESPACE) && localName.equalsIgnoreCase(PROPERTY_NAME))
                {
                    // this is a closing directory-gateway tag
                    mParserStatus = PARSER_START;
                }
                break;

            // directory-gateway is opened, read all characters
            case PARSER_HREF:
                if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("href"))
                {
                    // this is the href tag, add the directory-gateway as an href
                    mHrefs.add(TextUtils.join("", text).trim());

                    // wait for the next tag
                    mParserStatus = PARSER_DIRECTORY_GATEWAY;
                }
                break;

            case PARSER_HREF_NAME:
                // wait for the closing tag
                mParserStatus = PARSER_HREF;
                break;
        }
    }


    @Override
    public void characters(char[] ch, int start, int length)
    {
        // A text node may arrive in several chunks.
        text.add(new String(ch, start, length));
    }


    @Override
    public void copyFrom(DavProperty prop)
    {
        super.copyFrom(prop);
        if (DavDirectoryGateway.class.isInstance(prop))
        {
            // Replaces the hrefs of this property instead of merging them.
            mHrefs.clear();
            mHrefs.addAll(((DavDirectoryGateway) prop).mHrefs);
        }
    }
}
