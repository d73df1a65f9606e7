package org.dmfs.dav.apple;

import org.dmfs.xml.QName;

/**
 * The name of the XML element of a symbolic color.
 */
public final class SymbolicColor
{
    /**
     * Element name without a namespace; ColorValueType writes it with the text "custom".
     */
    static final QName symbolicColor = QName.get("symbolic-color");
}
