package org.dmfs.dav.resources;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dmfs.android.davpush.transport.SubscribeProperties;
import org.dmfs.android.servicediscovery.AbstractResource;
import org.dmfs.dav.acl.AclPropertyAliases;
import org.dmfs.dav.apple.AppleProperties;
import org.dmfs.dav.multistatus.ResourceProperties;
import org.dmfs.dav.multistatus.Response;
import org.dmfs.dav.multistatus.WebDavProperties;
import org.dmfs.dav.props.PropertyAliases;
import org.dmfs.xml.QName;

/**
 * <p>
 * An addressbook collection (including properties of CardDavAddressbooks).
 * </p>
 */
public class CardDavAddressbookResource extends AbstractResource implements Parcelable
{
    private Uri url;
    private String displayName;
    private Set components;
    private Set privileges;
    private Map properties;
    private String name;
    private String description;
    private URI iconUri;
    private String syncToken;


    private CardDavAddressbookResource()
    {
        // use readFromParcel() to restore the properties
    }


    /**
     * Creates an empty resource for {@link CardDavAddressbookResourceCreator}.
     */
    CardDavAddressbookResource(byte ignored)
    {
        this();
    }


    /**
     * Create an addressbook from a response element.
     * 
     * @param response
     *            A {@link Response} containing the addressbook data.
     * 
     */
    public CardDavAddressbookResource(Response response)
    {
        // Only a response whose status is -1 is accepted. Any other status is rejected as an error
        // response.
        if (response.getStatus() != -1)
        {
            throw new IllegalArgumentException("Can not create resource from error response");
        }
        String href = response.getHref().toString();
        // The url always ends in "/", e.g. "/books/work" becomes "/books/work/".
        if (!href.endsWith("/"))
        {
            href += "/";
        }
        url = Uri.parse(href);

        name = (String) response.getProperty(ResourceProperties.name);
        if (TextUtils.isEmpty(name))
        {
            // add the last path part if it is no otherwise determined
            String path = url.getPath();
            // Drops the trailing slash so the last segment is found, e.g. "/books/work/" gives
            // "work". A path of "/" gives an empty name.
            if (path.endsWith("/"))
            {
                path = path.substring(0, path.length() - 1);
            }
            // use the name of the collection part as name
            name = path.substring(path.lastIndexOf("/") + 1);
        }

        // save the privileges
        privileges = (Set) response.getProperty(AclPropertyAliases.currentUserPrivilegeSet);

        // save the short name.
        displayName = (String) response.getProperty(WebDavProperties.displayName);
        // fall back to the ctag if the display name is empty
        if (TextUtils.isEmpty(displayName))
        {
            displayName = (String) response.getProperty(AppleProperties.ctag);
        }

        // save the supported reports
        components = (Set) response.getProperty(PropertyAliases.supportedReportSetProperty);

        // save the topic
        description = (String) response.getProperty(SubscribeProperties.topic);

        // save the subscribe url
        URI subscribeUri = (URI) response.getProperty(SubscribeProperties.subscribeUrl);

        if (subscribeUri != null)
        {
            // A relative subscribe reference is resolved against the href, e.g. "push" against
            // "/books/work/" gives "/books/work/push".
            iconUri = response.getHref().resolve(subscribeUri);
        }

        // save the supported push properties
        properties = (Map) response.getProperty(SubscribeProperties.supportedTransportSet);

        // save the sync-token, servers without one get the ctag
        syncToken = (String) response.getProperty(ResourceProperties.syncToken);
        if (TextUtils.isEmpty(syncToken))
        {
            syncToken = (String) response.getProperty(AppleProperties.ctag);
        }

    }


    public final String getDisplayName()
    {
        return displayName;
    }


    /**
     * Inflate from parcel. This method assume we are at the correct position in the parcel.
     * 
     * @param pParcel
     *            The {@link Parcel} to read from.
     */
    public final void readFromParcel(Parcel pParcel)
    {
        // Fields must be read in exactly the order writeToParcel writes them: url, name,
        // displayName, description, iconUri, syncToken, then privileges, then components.
        url = pParcel.readParcelable(getClass().getClassLoader());
        name = pParcel.readString();
        displayName = pParcel.readString();
        description = pParcel.readString();
        String icon = pParcel.readString();
        iconUri = icon == null ? null : URI.create(icon);
        syncToken = pParcel.readString();

        int count = pParcel.readInt();
        // A count of 0 leaves the set null, so an empty set comes back as null. Neither
        // hasPrivilege nor supportsComponent gives a different answer for that.
        if (count > 0)
        {
            privileges = new HashSet(16);
            for (int i = 0; i < count; ++i)
            {
                privileges.add(QName.get(pParcel.readString(), pParcel.readString()));
            }
        }

        count = pParcel.readInt();
        if (count > 0)
        {
            components = new HashSet(16);
            for (int i = 0; i < count; ++i)
            {
                components.add(QName.get(pParcel.readString(), pParcel.readString()));
            }
        }
    }


    public final boolean supportsComponent(QName pComponent)
    {
        // No components or an empty set means no restriction, so every component counts as
        // supported.
        return components == null || components.size() == 0 || components.contains(pComponent);
    }


    public final String getDescription()
    {
        return description;
    }


    public final boolean hasPrivilege(QName pAclPrivilege)
    {
        // Without a privilege set, no privilege is reported.
        return privileges != null && privileges.contains(pAclPrivilege);
    }


    public final boolean supportsReport(QName report)
    {
        return components != null && components.contains(report);
    }


    /**
     * @return the sync-token of the address book or, if it has none, its ctag.
     */
    public final String getSyncToken()
    {
        return syncToken;
    }


    public final URI getIconUri()
    {
        return iconUri;
    }


    public final Map getProperties()
    {
        return properties;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel pParcel, int pFlags)
    {
        pParcel.writeParcelable(url, pFlags);
        pParcel.writeString(name);
        pParcel.writeString(displayName);
        pParcel.writeString(description);
        pParcel.writeString(iconUri == null ? null : iconUri.toString());
        pParcel.writeString(syncToken);

        // Each set is written as a count followed by a namespace and name per entry. A null set is
        // written as count 0. Elements must be QName instances or the cast fails.
        if (privileges != null)
        {
            pParcel.writeInt(privileges.size());
            for (QName privilege : (Set<QName>) privileges)
            {
                pParcel.writeString(privilege.namespace);
                pParcel.writeString(privilege.name);
            }
        }
        else
        {
            pParcel.writeInt(0);
        }

        if (components != null)
        {
            pParcel.writeInt(components.size());
            for (QName component : (Set<QName>) components)
            {
                pParcel.writeString(component.namespace);
                pParcel.writeString(component.name);
            }
        }
        else
        {
            pParcel.writeInt(0);
        }
    }


    /**
     * Parcelable requires this static CREATOR field to rebuild instances.
     */
    public static final Parcelable.Creator CREATOR = new CardDavAddressbookResourceCreator();
}
