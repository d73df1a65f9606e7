package org.dmfs.dav.multistatus;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * @brief This is a simple helper class to handle current-user-principal elements.
 */
public class DavCurrentUserPrincipal extends DavProperty
{
    /**
     * @brief The (lower case) name of this property.
     */
    public final static String PROPERTY_NAME = "current-user-principal";


    /**
     * @brief The namespace <i>DAV:</i>.
     */
    public final static String PROPERTY_NAMESPACE = "DAV:";

    /**
     * @brief parser status is "ignore all until the next open tag"
     */
    private final static int PARSER_START = 0;

    /**
     * @brief parser status is within the current-user-principal tag
     */
    private final static int PARSER_CURRENT_USER_PRINCIPAL = 1;

    /**
     * @brief parser status is "reading current user principal"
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
        // Runs once when this class is initialized. Until then, makeProperty returns a string
        // property for this name.
        registerComplexProperty(PROPERTY_NAME, PROPERTY_NAMESPACE, DavCurrentUserPrincipal.class);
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
     * @return The (lower case) name of this property.
     */
    public static String getPropertyName()
    {
        return PROPERTY_NAME;
    }

    /**
     * @brief Create a new, empty current-user-principal property.
     */
    public DavCurrentUserPrincipal()
    {
        super(PROPERTY_NAME, PROPERTY_NAMESPACE);
    }


    /**
     * @return The retrieved current-user-principal resource urls.
     */
    public Set<String> getCurrentUserPrincipal()
    {
        // Returns the internal set itself, so callers see later changes. It is empty when no href
        // was parsed.
        return mHrefs;
    }


    public boolean isUnauthenticated()
    {
        return mUnauthenticated;
    }


    /**
     * Nesting is tracked by states only. Unknown children of current-user-principal leave the
     * state unchanged, and endElement ignores their closing tags.
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {

        switch (mParserStatus)
        {

        // wait for if next open tag, check if it's the current-user-principal tag
            case PARSER_START:
                if (namespaceURI.equals(PROPERTY_NAMESPACE) && localName.equalsIgnoreCase(PROPERTY_NAME))
                {
                    // we are within the current-user-principal tag
                    mParserStatus = PARSER_CURRENT_USER_PRINCIPAL;
                }
                break;

            // wait for the href tag
            case PARSER_CURRENT_USER_PRINCIPAL:
                // A bare href without a namespace is accepted as well as DAV:href. The
                // unauthenticated element must be in DAV:.
                if ((TextUtils.isEmpty(namespaceURI) || namespaceURI.equals("DAV:")) && localName.equalsIgnoreCase("href"))
                {
                    // we are within the "href" tag, start reading current-user-principal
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
                // Text collected before a child element of href is dropped here.
                mParserStatus = PARSER_HREF_NAME;
                break;

            case PARSER_HREF_NAME:
            case PARSER_UNAUTHENTICATED:
                // Only one level of children under href is tolerated. A child inside that child,
                // or any child of unauthenticated, aborts the parse.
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

            // current-user-principal is opened, but still empty
            case PARSER_CURRENT_USER_PRINCIPAL:

                if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase(PROPERTY_NAME))
                {
                    // this is a closing current-user-principal tag
                    mParserStatus = PARSER_START;
                }
                break;

            // current-user-principal is opened, read all characters
            case PARSER_HREF:
                if ((TextUtils.isEmpty(namespaceURI) || namespaceURI.equals("DAV:")) && localName.equalsIgnoreCase("href"))
                {
                    // this is the href tag, add the current-user-principal as an href
                    mHrefs.add(Uri.encode(TextUtils.join("", text).trim(), ":/.%"));

                    // wait for the next tag
                    mParserStatus = PARSER_CURRENT_USER_PRINCIPAL;
                }
                break;

            // The clear below also discards the child's text, so only text after the last child
            // element of href is kept.
            case PARSER_HREF_NAME:
                // wait for the closing tag
                mParserStatus = PARSER_HREF;
                break;

            case PARSER_UNAUTHENTICATED:
                // wait for the closing tag
                mParserStatus = PARSER_CURRENT_USER_PRINCIPAL;
                break;
        }

        // reset the text
        text.clear();
    }


    @Override
    public void characters(char[] ch, int start, int length)
    {
        // A text node may arrive in several chunks. They are joined when href closes.
        text.add(new String(ch, start, length));
    }


    @Override
    public void copyFrom(DavProperty prop)
    {
        super.copyFrom(prop);
        // For other property types only status and response are copied. Hrefs are replaced, not
        // merged.
        if (DavCurrentUserPrincipal.class.isInstance(prop))
        {
            mHrefs.clear();
            mHrefs.addAll(((DavCurrentUserPrincipal) prop).mHrefs);
            mUnauthenticated = ((DavCurrentUserPrincipal) prop).mUnauthenticated;
        }
    }
}
