package org.dmfs.dav.multistatus;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Base class for all WebDAV properties. A property holds the namespace it's defined in and the name of the property. A property may reference a
 * {@linkplain DavResponse response}.
 * <p>
 * This base implementation stores the originating response and the status of the property.
 * </p>
 * 
 * <p>
 * This is a simple concept that uses one of the following methods to create a property entry:
 * </p>
 * 
 * <h2>Complex property</h2>
 * <p>
 * Sometimes properties have complex values. In this case you can register your specific DavProperty sub-class with
 * {@link #registerComplexProperty(String, String, Class)}. This method takes the property name, its namespace and the corresponding class as parameter.
 * </p>
 * 
 * <h2>Simple property</h2>
 * <p>
 * All properties that don't have registered their own class are created simply as {@link DavStringProperty}s.
 * </p>
 */
public abstract class DavProperty
{

    /**
     * The class name for logging.
     */
    private final static String TAG = "org.dfms.dav.properties.DavPropertyBase";

    /**
     * map of complex-properties. It maps the property ids to the specific class.
     */
    private final static Map<String, Class<?>> sComplexProperties = new HashMap<String, Class<?>>();

    /**
     * Static map that contains all namespace/name combinations that we ever asked for.
     */
    private final static Map<String, Map<String, String>> sPropnames = new HashMap<String, Map<String, String>>();

    /**
     * The {@link DavResponse} this property belongs to.
     */
    protected DavResponse mResponse = null;

    /**
     * The status of this property.
     */
    private int mStatus = 0;

    /**
     * This fields holds the ID of the property, consisting of the namespace, a namespace separator and the property name.
     */
    protected String mId;

    /**
     * the length of the namespace, this is a utility variable to speed up the process of fetching the name and namespace of a property.
     */
    int mNamespaceLen;


    /**
     * Constructor to initialize the property with the property name and it's namespace.
     * 
     * @param name
     *           The name of the property.
     * @param namespace
     *           The namespace of the property.
     */
    public DavProperty(String name, String namespace)
    {
        // Storing the namespace length lets getName and getNamespace split the id by position, so
        // a "|" inside the name or namespace does not matter. For "DAV:" the length is 4 and an id
        // looks like "DAV:|getetag".
        mNamespaceLen = namespace.length();
        mId = makePropertyId(name, namespace);
    }


    /**
     * Constructor to create a DAV property in the <i>DAV:</i> namespace.
     * 
     * @param name
     *           The name of the property. The namespace is set to the default <i>DAV:</i> namespace.
     */
    public DavProperty(String name)
    {
        // Same as the two-argument constructor with the namespace "DAV:".
        mNamespaceLen = "DAV:".length();
        mId = makePropertyId(name, "DAV:");
    }


    /**
     * Get the URI of this property. This means the full URI as it is on the server side.
     * 
     * @return The URI as string or <code>null</code> if no response was set.
     */
    public String getUri()
    {
        // Returns null when no response has been set.
        return mResponse != null ? mResponse.getUri().toString() : null;
    }


    /**
     * Sets the response this property belongs to.
     * 
     * @param res
     *           A {@link DavResponse}.
     */
    public void setResource(DavResponse res)
    {
        mResponse = res;
    }


    /**
     * Returns the {@link DavResponse} this property belongs to. This may return <code>null</code> when no response was set by using
     * {@link #setResource(DavResponse)}.
     * 
     * @return A {@link DavResponse} or <code>null</code>.
     */
    public DavResponse getResource()
    {
        return mResponse;
    }


    /**
     * Returns the name of this property without its namespace. To get the namespace use {@link #getNamespace()}.
     * 
     * @return The name of the property.
     */
    public String getName()
    {
        // Skips the namespace and the separator: "DAV:|getetag".substring(5) gives "getetag".
        return mId.substring(mNamespaceLen + 1);
    }


    /**
     * Returns the namespace this property is defined in. The namespace won't be mixed with the property name so that's why you might need to use
     * {@link #getName()} to get the plain property name.
     * 
     * @return The namespace.
     */
    public String getNamespace()
    {
        // "DAV:|getetag".substring(0, 4) gives "DAV:".
        return mId.substring(0, mNamespaceLen);
    }


    /**
     * Building namespace constants for properties to speed up searching.
     * 
     * @param name
     *           The name of the property.
     * @param namespace
     *           The namespace of the property.
     * @return The property id.
     */
    public static String makePropertyId(String name, String namespace)
    {
        // Ids are cached per namespace and name, so the same pair always yields the same String
        // instance. The cache only grows, and lookups are case-sensitive.
        Map<String, String> pn = sPropnames.get(namespace);
        String id;
        if (pn != null)
        {
            id = pn.get(name);
            if (id == null)
            {
                // The id format is namespace, then "|", then name.
                id = namespace + "|" + name;
                pn.put(name, id);
            }
        }
        else
        {
            pn = new HashMap<String, String>();
            sPropnames.put(namespace, pn);
            id = namespace + "|" + name;
            pn.put(name, id);
        }
        return id;
    }


    @Override
    public String toString()
    {
        return mId;
    }


    @Override
    public int hashCode()
    {
        // The hash depends only on the id, so status and response do not affect it.
        return mId.hashCode();
    }


    /**
     * Updates the status of this property.
     * 
     * @param status
     *           The new status.
     */
    public void setStatus(int status)
    {
        mStatus = status;
    }


    /**
     * Returns the status reported for this property. This does not mean the property has a value attached, it just gives information about the overall
     * behaviour. There may be <i>not found</i> properties with values.
     * 
     * @return The status.
     */
    public int getStatus()
    {
        return mStatus;
    }


    /**
     * This is a very simple mechanism to create {@link DavProperty} instances. You can register a complex property with
     * {@link #registerComplexProperty(String, String, Class)}, otherwise all properties will be of type {@link DavStringProperty}.
     * 
     * @param name
     *           the property name (without namespace).
     * @param namespace
     *           the property namespace.
     */
    public static DavProperty makeProperty(String name, String namespace)
    {
        String fullName = makePropertyId(name, namespace);
        // The lookup uses the exact id, so a name differing only in letter case falls back to a
        // string property.
        if (sComplexProperties.containsKey(fullName))
        {
            // create instance of registered property
            Class<?> propertyClass = sComplexProperties.get(fullName);
            try
            {
                // This needs an accessible no-argument constructor. If instantiation fails, the
                // exceptions are swallowed and a DavStringProperty is returned.
                return (DavProperty) propertyClass.newInstance();
            }
            catch (IllegalAccessException e)
            {
            }
            catch (InstantiationException e)
            {
            }
        }

        // default to String property
        return new DavStringProperty(name, namespace);
    }


    /**
     * Creates a property in the <emph>DAV:</emph> namespace.
     * 
     * @param name
     *           The property name.
     * @return The generated property.
     */
    public static DavProperty makeProperty(String name)
    {
        return makeProperty(name, "DAV:");
    }


    /**
     * Registers a complex property class. A complex property is a property with more content than just a string value. Since most properties will have just
     * strings as attributes DavProperty comes with {@link DavStringProperty}.
     * 
     * @param name
     *           The name of the property to register.
     * @param namespace
     *           The namespace of the property,
     * @param complexProperty
     *           The {@link DavProperty} class that handles the property.
     */
    protected static void registerComplexProperty(String name, String namespace, Class complexProperty)
    {
        // A later registration for the same id replaces the earlier class. Subclasses register
        // from static initializers, so a class that was never loaded is not found.
        sComplexProperties.put(makePropertyId(name, namespace), complexProperty);
    }


    /**
     * Copies the state from another property object.
     * 
     * @param prop
     *           The other property object.
     */
    public void copyFrom(DavProperty prop)
    {
        // The id is not copied, so this property keeps its own name and namespace. The response
        // reference is shared between both properties.
        mStatus = prop.mStatus;
        mResponse = prop.mResponse;
    }


    /**
     * Callback for the xml parser. This needs to be implemented by sub-classes to catch all contents of the property.
     */
    public abstract void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException;


    /**
     * Callback for the xml parser. This needs to be implemented by sub-classes to catch all contents of the property.
     */
    public abstract void endElement(String namespaceURI, String localName, String qName) throws SAXException;


    /**
     * Callback for the xml parser. This needs to be implemented by sub-classes to catch all contents of the property.
     */
    public abstract void characters(char[] ch, int start, int length);
}
