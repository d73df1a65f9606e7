package org.dmfs.dav.multistatus;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * @brief This is a simple helper class to handle current-user-privilege-set elements.
 */
public class DavCurrentUserPrivilegeSetProperty extends DavProperty
{
    /**
     * @brief The (lower case) name of this property.
     */
    public final static String PROPERTY_NAME = "current-user-privilege-set";

    /**
     * @brief The namespace <i>DAV:</i>.
     */
    public final static String PROPERTY_NAMESPACE = "DAV:";

    /**
     * @brief parser status is "ignore all until the next open tag"
     */
    private final static int PARSER_START = 0;

    /**
     * @brief parser status is within the current-user-privilege-set tag
     */
    private final static int PARSER_CURRENT_USER_PRIVILEGE_SET = 1;

    /**
     * @brief parser status is "reading current user privilege set"
     */
    private final static int PARSER_PRIVILEGE = 2;

    /**
     * @brief parser status is within the privilege name tag
     */
    private final static int PARSER_PRIVILEGE_NAME = 3;

    static
    {
        // Registration happens when this class is initialized.
        registerComplexProperty(PROPERTY_NAME, PROPERTY_NAMESPACE, DavCurrentUserPrivilegeSetProperty.class);
    }

    /**
     * @brief The current status of the parser
     */
    private int mParserStatus = PARSER_START;

    /**
     * @brief The parsed privilege's
     */
    private Set<String> mPrivileges = new HashSet<String>();


    /**
     * @return The (lower case) name of this property.
     */
    public static String getPropertyName()
    {
        return PROPERTY_NAME;
    }


    /**
     * @brief Create a new, empty current-user-privilege-set property.
     */
    public DavCurrentUserPrivilegeSetProperty()
    {
        super(PROPERTY_NAME, PROPERTY_NAMESPACE);
    }


    public Set<String> getPrivileges()
    {
        // Returns the internal set. Names are lower-case local names without their namespace.
        return mPrivileges;
    }


    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {

        switch (mParserStatus)
        {

        // wait for if next open tag, check if it's the current-user-privilege-set tag
            case PARSER_START:
                if (namespaceURI.equals(PROPERTY_NAMESPACE) && localName.equalsIgnoreCase(PROPERTY_NAME))
                {
                    // we are within the current-user-privilege-set tag
                    mParserStatus = PARSER_CURRENT_USER_PRIVILEGE_SET;
                }
                break;

            // wait for the privilege tag
            case PARSER_CURRENT_USER_PRIVILEGE_SET:
                // Only DAV:privilege elements are read. Other children are skipped.
                if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("privilege"))
                {
                    // we are within the "privilege" tag, start reading current-user-privilege-set
                    mParserStatus = PARSER_PRIVILEGE;
                }
                break;

            // the child tag of the privilege tag is the privilege name
            case PARSER_PRIVILEGE:
                // The privilege is the element name, not its text:
                // <D:privilege><D:read/></D:privilege> adds "read". Names from different
                // namespaces that match case-insensitively end up as one entry.
                mPrivileges.add(localName.toLowerCase());
                mParserStatus = PARSER_PRIVILEGE_NAME;
                break;

            case PARSER_PRIVILEGE_NAME:
                // A privilege name element must be empty. Any child aborts the parse.
                throw new SAXException("unxecpected child node of privilege");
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

            // current-user-privilege-set is opened, but still empty
            case PARSER_CURRENT_USER_PRIVILEGE_SET:

                if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase(PROPERTY_NAME))
                {
                    // this is a closing current-user-privilege-set tag
                    mParserStatus = PARSER_START;
                }
                break;

            // privilege is opened
            case PARSER_PRIVILEGE:
                if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("privilege"))
                {
                    // wait for the next tag
                    mParserStatus = PARSER_CURRENT_USER_PRIVILEGE_SET;
                }
                break;

            // Returning to PARSER_PRIVILEGE lets several name elements in one privilege each be
            // recorded.
            case PARSER_PRIVILEGE_NAME:
                // wait for the closing tag
                mParserStatus = PARSER_PRIVILEGE;
                break;
        }
    }


    /**
     * Text content is ignored because privileges are carried by element names.
     */
    @Override
    public void characters(char[] ch, int start, int length)
    {}


    @Override
    public void copyFrom(DavProperty prop)
    {
        super.copyFrom(prop);
        if (DavCurrentUserPrivilegeSetProperty.class.isInstance(prop))
        {
            // Adds to the existing set instead of replacing it, so the result is the union of
            // both.
            mPrivileges.addAll(((DavCurrentUserPrivilegeSetProperty) prop).mPrivileges);
        }
    }
}
