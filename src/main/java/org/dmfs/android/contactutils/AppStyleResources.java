package org.dmfs.android.contactutils;

/**
 * 
 * Class to access style resources,
 * 
 */
public final class AppStyleResources
{
    /**
     * Assigned once in the static initializer below and never reassigned.
     */
    public final static int appTheme;
    static
    {
        appTheme = 2131820544;
    }
}
