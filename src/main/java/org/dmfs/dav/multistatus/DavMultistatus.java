package org.dmfs.dav.multistatus;

import android.text.TextUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * @brief Class to parse the <i>multistatus</i> xml. It provides access to all reported responses as {@link DavResponse} entries.
 */
public class DavMultistatus extends MultistatusXmlElement
{
    private static final String CHILD_RESPONSE_DESCRIPTION = "responsedescription";

    private static final String CHILD_SYNC_TOKEN = "sync-token";

    private static final String CHILD_SYNC_RESPONSE = "sync-response";

    private final static String TAG = "org.dmfs.dav.resources.DavMultistatus";

    private final static String NAMESPACE = "DAV:";

    private final static String ELEMENT_MULTISTATUS = "multistatus";

    private final static String CHILD_RESPONSE = "response";

    private final static int PARSER_START = 0;

    private final static int PARSER_MULTISTATUS = 1;

    private final static int PARSER_CHILDNODE = 2;

    private final static int PARSER_SYNC_TOKEN = 3;

    /**
     * The set of properties that is passed on to each response.
     */
    private Set<DavProperty> mProperties = new HashSet<DavProperty>();

    /**
     * A set of all responses.
     */
    private Set<DavResponse> mResponses = new HashSet<DavResponse>();

    /**
     * The current sync-token or <code>null</code> if there was none sent by the remote server.
     */
    private String mSyncToken = null;

    /**
     * The optional {@link ResponseListener}.
     */
    private ResponseListener mListener = null;

    /**
     * The request URL, used to normalize responses that specify a path
     */
    private URI mRequestUri;

    /**
     * The current status of the parser
     */
    private int mParserStatus = PARSER_START;

    /**
     * The current recursive depth.
     */
    private int mChildNodeCounter = 0;

    /**
     * If (mChildNodeCounter > 0) this will point to the current response node.
     */
    private MultistatusXmlElement mCurrentChild = null;

    /**
     * Characters of the last text child node.
     */
    private ArrayList<String> mText = new ArrayList<String>();


    /**
     * @param requestUrl
     *           The URL used for the request, used to interpret responses that just specify a path.
     */
    public DavMultistatus(String requestUrl)
    {
        // URI.create throws IllegalArgumentException for an unparseable URL.
        mRequestUri = URI.create(requestUrl);
    }


    /**
     * @param requestUri
     *           The URL used for the request, used to interpret responses that just specify a path.
     */
    public DavMultistatus(URI requestUri)
    {
        mRequestUri = requestUri;
    }


    /**
     * Returns an iterator over the responses of this multi-status xml.
     */
    public Iterator<DavResponse> getResponseIterator()
    {
        return mResponses.iterator();
    }


    /**
     * Sets the set of properties that is passed on to each parsed {@link DavResponse}.
     * 
     * @param properties
     *           The set of properties.
     */
    public void passThroughProperties(Set<DavProperty> properties)
    {
        // The given set is kept by reference, not copied.
        mProperties = properties;
    }


    /**
     * Returns the sync-token of this multistatus xml or <code>null</code> if the xml doesn't have a sync-token.
     * 
     * @return The sync-token or <code>null</code>.
     */
    public String getSyncToken()
    {
        return mSyncToken;
    }


    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {

        switch (mParserStatus)
        {

            case PARSER_START:
                // The root element must be multistatus; its namespace is not checked. Any other
                // root aborts the parse.
                if (ELEMENT_MULTISTATUS.equalsIgnoreCase(localName))
                {
                    mParserStatus = PARSER_MULTISTATUS;
                }
                else
                {
                    throw new SAXException("malformed multistatus xml: multistatus expected");
                }
                break;

            case PARSER_MULTISTATUS:
                if (CHILD_RESPONSE.equalsIgnoreCase(localName) && NAMESPACE.equals(namespaceURI))
                {
                    // Both response and sync-response are parsed as DavResponse.
                    mCurrentChild = new DavResponse(mRequestUri);
                    mParserStatus = PARSER_CHILDNODE;
                }
                else if (CHILD_SYNC_RESPONSE.equalsIgnoreCase(localName) && NAMESPACE.equals(namespaceURI))
                {
                    mCurrentChild = new DavResponse(mRequestUri);
                    mParserStatus = PARSER_CHILDNODE;
                }
                else if (CHILD_RESPONSE_DESCRIPTION.equalsIgnoreCase(localName) && NAMESPACE.equals(namespaceURI))
                {
                    // responsedescription has no child object, so its content is consumed without
                    // being stored.
                    mParserStatus = PARSER_CHILDNODE;
                }
                else if (CHILD_SYNC_TOKEN.equalsIgnoreCase(localName) && NAMESPACE.equals(namespaceURI))
                {
                    mText.clear();
                    mParserStatus = PARSER_SYNC_TOKEN;
                }
                else
                {
                    // Any other element has no child object, so its content is consumed and ignored.
                    mParserStatus = PARSER_CHILDNODE;
                }
                break;

            // The response's own start tag is not forwarded; only elements nested inside it are.
            case PARSER_CHILDNODE:
                if (mCurrentChild != null)
                {
                    mCurrentChild.startElement(namespaceURI, localName, qName, atts);
                }

                // Counts nesting inside the child node so each matching closing tag is routed back
                // to it.
                mChildNodeCounter++;
                break;

            case PARSER_SYNC_TOKEN:
                throw new SAXException("sync-token is not expected to have a child node");
        }
    }


    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {

        // While nested elements are open, closing tags belong to the child. At depth zero the tag
        // closes the child node itself.
        if (mChildNodeCounter > 0)
        {
            if (mCurrentChild != null)
            {
                mCurrentChild.endElement(namespaceURI, localName, qName);
            }
            mChildNodeCounter--;
        }
        else
        {
            switch (mParserStatus)
            {
                case PARSER_START:
                    throw new SAXException("malformed multistatus xml: closing tag without open tag");

                case PARSER_MULTISTATUS:
                    if (ELEMENT_MULTISTATUS.equalsIgnoreCase(localName))
                    {
                        mParserStatus = PARSER_START;
                    }
                    else
                    {
                        // malformed xml
                        throw new SAXException("malformed multistatus xml: closing multistatus expected");
                    }
                    break;

                case PARSER_CHILDNODE:

                    // A listener returning true takes ownership: the response is neither stored
                    // nor given the pass-through properties.
                    if (CHILD_RESPONSE.equalsIgnoreCase(localName) && NAMESPACE.equals(namespaceURI) && mCurrentChild != null)
                    {
                        // save the current child node
                        if (mListener == null || !mListener.gotResponse((DavResponse) mCurrentChild))
                        {
                            ((DavResponse) mCurrentChild).passThroughProperties(mProperties, mRequestUri);
                            mResponses.add((DavResponse) mCurrentChild);
                        }

                        // Clearing the child sends later text to mText again.
                        mCurrentChild = null;
                    }
                    else if (CHILD_SYNC_RESPONSE.equalsIgnoreCase(localName) && NAMESPACE.equals(namespaceURI) && mCurrentChild != null)
                    {
                        // save the current child node
                        if (mListener == null || !mListener.gotResponse((DavResponse) mCurrentChild))
                        {
                            ((DavResponse) mCurrentChild).passThroughProperties(mProperties, mRequestUri);
                            mResponses.add((DavResponse) mCurrentChild);
                        }

                        mCurrentChild = null;
                    }

                    // Any closing tag at depth zero returns to the multistatus level.
                    mParserStatus = PARSER_MULTISTATUS;
                    break;

                case PARSER_SYNC_TOKEN:
                    mParserStatus = PARSER_MULTISTATUS;
                    // The token is not trimmed, so surrounding whitespace stays in it. An empty
                    // element yields "" rather than null.
                    mSyncToken = TextUtils.join("", mText);
                    break;
            }

            // Text is cleared after every top-level closing tag, so whitespace between children
            // never reaches the sync token.
            mText.clear();
        }
    }


    @Override
    public void characters(char[] ch, int start, int length)
    {
        // Text inside a child node goes to the child. Otherwise it is collected here.
        if (mChildNodeCounter > 0 && mCurrentChild != null)
        {
            mCurrentChild.characters(ch, start, length);
        }
        else
        {
            mText.add(new String(ch, start, length));
        }
    }


    /**
     * Set a {@link ResponseListener} to handle responses in real time.
     * 
     * @param listener
     *           A {@link ResponseListener} to receive {@link DavResponse} objects as soon as they have been parsed.
     */
    public void setResponseListener(ResponseListener listener)
    {
        mListener = listener;
    }

}
