package org.dmfs.dav.apple;

import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.types.StringValueType;

/**
 * Often used Apple WebDAV {@link Property}s.
 * 
 */
public final class AppleProperties
{

    /**
     * The ctag property.
     */
    public final static Property ctag = Property.create(QName.get("http://calendarserver.org/ns/", "getctag"), StringValueType.INSTANCE);

    /**
     * The calendar-color property.
     */
    public final static Property calendarColor = Property.create(QName.get("http://apple.com/ns/ical/", "calendar-color"), new ColorValueType());
}
