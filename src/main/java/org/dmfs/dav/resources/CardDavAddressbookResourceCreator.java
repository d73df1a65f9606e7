/*
 * Restores CardDavAddressbookResource objects from a Parcel: an empty instance is built, then
 * readFromParcel fills it; newArray returns typed arrays.
 */
package org.dmfs.dav.resources;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Utility class to construct {@link CardDavAddressbookResource} from a {@link Parcel}
 */
final class CardDavAddressbookResourceCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel pSource)
    {
        CardDavAddressbookResource res = new CardDavAddressbookResource((byte) 0);
        // Reads fields in writeToParcel's order, starting at the parcel's current position.
        res.readFromParcel(pSource);
        return res;
    }


    @Override
    public final Object[] newArray(int pSize)
    {
        return new CardDavAddressbookResource[pSize];
    }
}
